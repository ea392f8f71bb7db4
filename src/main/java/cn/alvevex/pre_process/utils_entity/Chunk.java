/*
 * Holds one retrievable piece of a document: its text, meta text, span list, parent and child ids,
 * and up to three float vectors. Lombok generates accessors for these public fields. split either
 * returns a single copy of the chunk or, for a childless chunk longer than
 * Configuration.maxLength, cuts its text with TextSplitter into overlapping copies numbered by
 * position.
 */
package cn.alvevex.pre_process.utils_entity;

import cn.alvevex.config.Configuration;
import cn.alvevex.util.TextSplitter;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class Chunk implements Cloneable {

    @Override
    public Chunk clone() {
        // The two lists are copied into new ArrayLists so a copy can change them alone, but the
        // three vectors are not copied and stay null in the copy.
        Chunk chunk = new Chunk();
        chunk.setNodeId(this.nodeId);
        chunk.setName(this.name);
        chunk.setChunkId(this.chunkId);
        chunk.setContent(this.content);
        chunk.setMetaContent(this.metaContent);
        // Both list fields must be non-null here, or clone throws.
        chunk.setContentCompletionSpan(new ArrayList<>(this.contentCompletionSpan));
        chunk.setParentId(this.parentId);
        chunk.setSonIds(new ArrayList<>(this.sonIds));
        return chunk;
    }

    //所属文档的名称
    public String name;

    //结点id
    public String nodeId;

    //分块id
    public String chunkId;

    //处理好的文本
    public String  content;

    // 元信息文本
    public String metaContent;

    //对应补全原始文本的跨度
    public List<Integer> contentCompletionSpan;

    //父母
    public String parentId;

    //儿子
    public List<Integer> sonIds;

    /**
     * The three vectors are outside both clone and toString.
     */
    public float[] vector;

    public float[] metaVector;

    public float[] sentenceVector;

    //拆分结点
    public List<Chunk> split(){
        List<Chunk> result = new ArrayList<>();
        try {
            // Only leaf chunks are cut; a chunk with children stays whole however long it is.
            if (sonIds.isEmpty() && content.length() > Configuration.maxLength) {
                List<String> splitString = TextSplitter.split(content, Configuration.maxLength, Configuration.maxOverLap);
                for (int i = 0; i < splitString.size(); i++) {
                    String s = splitString.get(i);
                    Chunk c = this.clone();
                    c.setContent(s);
                    // Pieces are numbered "0", "1", and so on, and share every other field with
                    // the source chunk.
                    c.setChunkId(String.valueOf(i));
                    c.setMetaContent(this.getMetaContent());
                    result.add(c);
                }
            } else{
                result.add(this.clone());
            }
        } catch (Exception e) {
            // Any exception is printed, and whatever pieces were built before it are returned,
            // which can be an empty list.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        return "Chunk{" +
                "name='" + name + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", chunkId='" + chunkId + '\'' +
                ", content='" + content + '\'' +
                ", metaContent='" + metaContent + '\'' +
                ", contentCompletionSpan=" + contentCompletionSpan +
                ", parentId='" + parentId + '\'' +
                ", sonIds=" + sonIds +
                '}';
    }
}
