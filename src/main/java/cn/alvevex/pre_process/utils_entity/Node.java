/*
 * Represents one document-tree node with its text, parent and child ids, chunk index, two
 * parameter maps and embedding fields. The four-argument constructor stores the level in
 * reserved_parameters and starts parent_id and chunk_id at -1. split turns a node into clones: a
 * level-0 node longer than Configuration.maxLength yields one clone per TextSplitter piece, and
 * any other node yields a single clone. Clones get their own child_ids list but share both
 * parameter maps.
 */
package cn.alvevex.pre_process.utils_entity;

import cn.alvevex.config.Configuration;
import cn.alvevex.util.TextSplitter;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ToString
@EqualsAndHashCode
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Node {

    String index_name;

    String path;

    String name;

    String timestamp;

    Integer tree_node_id;

    Integer parent_id;

    List<Integer> child_ids;

    Integer chunk_id;

    String content;

    Map<String, Object> user_parameters;

    Map<String, Object> reserved_parameters;

    String embed_state;

    float[] vector;

    float[] sentence_vector;

    List<String> questions;

    String summary;

    public Node(int nodeId, int level, String content, String name) {
        this.tree_node_id = nodeId;
        this.reserved_parameters = new HashMap<>();
        this.reserved_parameters.put("level", level);
        this.user_parameters = new HashMap<>();
        this.parent_id = -1;
        this.chunk_id = -1;
        this.child_ids = new ArrayList<>();
        this.content = content;
        this.name = name;
    }

    /**
     * Reads the level put there by the four-argument constructor; without that entry it returns
     * null, and with no map at all it throws.
     */
    public Integer getLevel() {
        return (Integer) reserved_parameters.get("level");
    }

    // Level-0 nodes longer than the configured maximum are split into overlapping chunks.
    public List<Node> split(){
        List<Node> result=new ArrayList<>();
        try {
            // Unboxing getLevel() throws when no level is stored, and the catch below then returns
            // the empty list.
            if(getLevel()==0 && content.length()>Configuration.maxLength){
                List<String> splitString= TextSplitter.split(content,Configuration.maxLength,Configuration.maxOverLap);
                for (int i = 0; i < splitString.size(); i++) {
                    String s = splitString.get(i);
                    Node c = this.clone();
                    c.setContent(s);
                    // Chunk ids follow the order of the pieces from TextSplitter, starting at 0.
                    c.setChunk_id(i);
                    result.add(c);
                }
            }else{
                result.add(this.clone());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public Node clone() {
        return Node.builder()
                .index_name(this.index_name)
                .path(this.path)
                .name(this.name)
                .timestamp(this.timestamp)
                .tree_node_id(this.tree_node_id)
                .parent_id(this.parent_id)
                .child_ids(new ArrayList<>(this.child_ids==null?new ArrayList<>():this.child_ids))
                .chunk_id(this.chunk_id)
                .content(this.content)
                .user_parameters(this.user_parameters)
                .reserved_parameters(this.reserved_parameters)
                .embed_state(this.embed_state)
                .build();
    }
}
