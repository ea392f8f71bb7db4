/*
 * Defines the storage operations the program runs against named indexes: creating and dropping
 * indexes, bulk writing chunks and global index units, deleting by id or by path and name, text
 * and vector search, and exact-condition lookups. Subclasses supply every abstract method. The two
 * update methods here are built only from those abstract calls, each deleting first and then
 * writing again. Every operation takes its target index by name, so one instance can serve several
 * indexes.
 */
package cn.alvevex.fd.interface_;

import cn.alvevex.fd.data.Chunk;
import cn.alvevex.fd.data.GlobalIndexUnit;
import cn.alvevex.fd.data.RuminateState;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class StoreInterface {
    public abstract void close() throws IOException;

    public abstract void createIndex(String indexName) throws IOException;

    public abstract void deleteIndex(String indexName) throws IOException;

    public abstract void indexDocuments(List<Chunk> chunks, String indexName) throws IOException;

    public abstract void indexDocuments(List<Chunk> chunks, Set<String> fields, String indexName) throws IOException;

    public abstract void indexGlobalDocuments(List<GlobalIndexUnit> list, String indexName) throws IOException;

    public abstract void deleteDocumentByPathName(String path, String name, String indexName) throws IOException;

    public abstract void deleteDocumentsByIds(List<String> ids, String indexName) throws IOException;

    /**
     * Deletes every stored chunk for this path and name before writing the new list, so chunks the
     * new list no longer holds do not survive; if the delete throws, nothing is written.
     */
    public void updateDocumentByPathName(String path, String name, List<Chunk> chunks, Set<String> fields, String indexName) throws IOException {
        deleteDocumentByPathName(path, name, indexName);
        indexDocuments(chunks, fields, indexName);
    }

    public void updateDocumentsByIds(List<Chunk> chunks, Set<String> fields, String indexName) throws IOException {
        // Deleting by the chunks' own ids and then indexing them replaces each document as a
        // whole, rather than merging the given fields into what is stored.
        List<String> ids = chunks.stream().map(Chunk::getId).toList();
        deleteDocumentsByIds(ids, indexName);
        indexDocuments(chunks, fields, indexName);
    }

    public abstract Map<String, Chunk> textSearch(String question, String indexName, int topk) throws IOException;

    public abstract Map<String, Chunk> vectorSearch(float[] questionEmbedding, String indexName, int topk) throws IOException;

    public abstract List<Object> selectDocument(Map<String, Object> conditions, String indexName, Class clazz) throws IOException;

    public abstract Chunk selectDocumentByChunk(String path, String name, int nodeId, int chunkId, String indexName) throws IOException;

    public abstract List<Chunk> selectDocumentsByPathName(String path, String name, String indexName) throws IOException;

    public abstract List<Chunk> selectDocumentsByRuminateState(RuminateState ruminateState, int topk, String indexName) throws IOException;

    public abstract Map<String, List<Float>> getSentenceByIds(List<String> ids, String indexName) throws IOException;
}
