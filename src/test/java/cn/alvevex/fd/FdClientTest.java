/*
 * Exercises the knowledge-base client end to end against locally started search and model servers.
 * It covers creating and deleting knowledge bases; importing, adding, updating and deleting
 * documents; the rumination passes; the query variants; and reading knowledge-base info. Each test
 * gets a fresh temporary folder holding cafe.md, a markdown file with a title, two sections and
 * two body sentences, plus a knowledge base named after the test method. Results are checked both
 * through FdClient's return codes and by reading the store's indexes directly.
 */
package cn.alvevex.fd;

import cn.alvevex.StandIns;
import cn.alvevex.fd.config.Configuration;
import cn.alvevex.fd.data.Chunk;
import cn.alvevex.fd.data.FileInfo;
import cn.alvevex.fd.interface_.Store;
import cn.alvevex.fd.interface_.es.EsStoreInterface;
import cn.alvevex.fd.result.FdResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.elasticsearch.client.Request;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FdClientTest {
    /**
     * These body sentences are found by exact content, since each becomes its own chunk.
     */
    static final String hours = "咖啡馆每天早上八点开门，晚上十点关门。";
    static final String discount = "会员购买任意饮品可以享受九折优惠。";
    /**
     * Gives the tests a direct handle on the store, used to read and alter indexes without going
     * through FdClient.
     */
    static final EsStoreInterface store = Store.INSTANCE.storeInterface;

    @TempDir
    Path docs;
    Path cafe;
    String kb;

    @BeforeAll
    static void startStandIns() throws IOException {
        // StandIns starts the servers only once, even when several test classes call it.
        StandIns.start();
    }

    @BeforeEach
    void createKnowledgeBase(TestInfo info) throws IOException {
        cafe = docs.resolve("cafe.md");
        // The headings #, ## and ## plus two body lines give six chunks once the root is added,
        // and later tests count on that number.
        Files.writeString(cafe, "# 星河咖啡馆\n\n## 营业时间\n\n" + hours + "\n\n## 会员制度\n\n" + discount + "\n");
        // Search index names must be lowercase, hence the lowered method name.
        kb = info.getTestMethod().get().getName().toLowerCase();
        assertEquals(0, FdClient.createKB(kb).getCode());
    }

    List<Chunk> chunks(String path, String name) throws IOException {
        // Content chunks live in the index named kb + contentIndex and are looked up by directory
        // and file name.
        return store.selectDocumentsByPathName(path, name, kb + Configuration.contentIndex);
    }

    List<Chunk> cafeChunks() throws IOException {
        return chunks(docs.toString(), "cafe.md");
    }

    static String globalId(String path, String name) {
        // Rebuilds the global-index id expected for a document: a name-based UUID of "path_name".
        return UUID.nameUUIDFromBytes(String.format("%s_%s", path, name).getBytes()).toString();
    }

    Chunk byContent(List<Chunk> chunks, String content) {
        return chunks.stream().filter(chunk -> content.equals(chunk.getContent())).findFirst().orElseThrow();
    }

    @Test
    void createKBAndDeleteKB() throws IOException {
        // Creating a duplicate and deleting a missing knowledge base both return -1, and a deleted
        // name can be created again.
        assertEquals(-1, FdClient.createKB(kb).getCode());
        assertEquals(0, FdClient.deleteKB(kb).getCode());
        assertEquals(-1, FdClient.deleteKB(kb).getCode());
        assertEquals(0, FdClient.createKB(kb).getCode());
    }

    @Test
    void importDocumentsStoresEmbeddingsAndSentenceVectors() throws IOException {
        assertEquals(0, FdClient.importDocuments(kb, docs.toString(), FdClient.CHUNK_EMBEDDING | FdClient.SENTENCE_EMBEDDING).getCode());
        List<Chunk> chunks = cafeChunks();
        // Expects six chunks: the root, the title, two section headings and two body sentences.
        assertEquals(6, chunks.size());
        Chunk body = byContent(chunks, hours);
        // Expects 1024 values, the vector length the model server returns.
        assertEquals(1024, body.getVector().length);
        // Positions 0 and 1 of ruminate_state record chunk and sentence embedding; other tests
        // read position 2 for summarizing and position 4 for self-asking.
        assertEquals(List.of("chunk_embedded", "sentence_embedded"), body.getRuminate_state().subList(0, 2));
        // A one-sentence chunk holds a single 1024-value vector in the sentence index.
        assertEquals(1024, store.getSentenceByIds(List.of(body.getId()), kb + Configuration.sentenceIndex).get(body.getId()).size());
        // The document's global entry is back to no_operation once the import finishes.
        assertEquals("no_operation", store.getOperationStateById(globalId(docs.toString(), "cafe.md"), kb + Configuration.globalIndex));

        assertEquals(-1, FdClient.importDocuments(kb, docs.resolve("missing").toString(), 0).getCode());
    }

    @Test
    void importDocumentsSummarizingFillsHeadingSummaries() throws IOException {
        assertEquals(0, FdClient.importDocuments(kb, docs.toString(), FdClient.SUMMARIZING).getCode());
        Chunk heading = byContent(cafeChunks(), "营业时间");
        // A heading's summary is expected to be the fixed prefix plus the heading text, while a
        // body chunk's summary is its own content.
        assertEquals("章节内容：营业时间", heading.getSummary());
        assertEquals("summarized", heading.getRuminate_state().get(2));
        assertEquals(hours, byContent(cafeChunks(), hours).getSummary());
    }

    @Test
    void addChunks() throws IOException {
        Chunk chunk = new Chunk();
        chunk.setPath("/notes");
        chunk.setName("n.txt");
        chunk.setChunk_id(-1);
        chunk.setContent("便签");
        assertEquals(0, FdClient.addChunks(kb, List.of(chunk)).getCode());
        assertEquals("便签", chunks("/notes", "n.txt").get(0).getContent());
        // addChunks also registers the chunk's path and name in the global index.
        assertEquals("no_operation", store.getOperationStateById(globalId("/notes", "n.txt"), kb + Configuration.globalIndex));
    }

    @Test
    void addDocumentStoresUnderTheTarget() throws IOException {
        // The source file's chunks are stored under the target's directory and name, and none
        // under cafe.md.
        assertEquals(0, FdClient.addDocument(kb, cafe.toString(), "/shop/guide.md", 0).getCode());
        assertEquals(6, chunks("/shop", "guide.md").size());
        assertEquals(0, cafeChunks().size());
    }

    @Test
    void deleteDocumentRemovesItsChunksUnlessItIsUpdating() throws IOException {
        FdClient.importDocuments(kb, docs.toString(), 0);
        Path other = Files.writeString(docs.resolve("other.txt"), "另一篇文档。");
        FdClient.addDocument(kb, other.toString(), other.toString(), 0);
        // Marks other.txt as updating directly in the store, so deleteDocument's refusal can be
        // checked.
        store.updateState(globalId(docs.toString(), "other.txt"), "updating", kb + Configuration.globalIndex);

        // While the global index is locked, deleteDocument returns -1 and leaves the chunks in
        // place.
        store.lock(kb + Configuration.globalIndex);
        assertEquals(-1, FdClient.deleteDocument(kb, cafe.toString()).getCode());
        assertEquals(6, cafeChunks().size());
        store.releaseLock(kb + Configuration.globalIndex);
        assertEquals(0, FdClient.deleteDocument(kb, cafe.toString()).getCode());
        assertEquals(0, cafeChunks().size());
        assertNull(store.getOperationStateById(globalId(docs.toString(), "cafe.md"), kb + Configuration.globalIndex));
        // -7 is the code for a document in the updating state; its two chunks, the root and the
        // text, remain.
        assertEquals(-7, FdClient.deleteDocument(kb, other.toString()).getCode());
        assertEquals(2, chunks(docs.toString(), "other.txt").size());
    }

    @Test
    void updateDocumentReplacesTheTargetsChunks() throws IOException {
        FdClient.importDocuments(kb, docs.toString(), 0);
        Path newer = Files.writeString(docs.resolve("newer.md"), "# 新版\n\n咖啡馆改为九点开门。\n");
        // The new source comes first, then the document to replace; the replacement keeps
        // cafe.md's path and name.
        assertEquals(0, FdClient.updateDocument(kb, newer.toString(), cafe.toString(), 0).getCode());
        List<String> contents = cafeChunks().stream().map(Chunk::getContent).toList();
        assertEquals(3, contents.size());
        // Expects the root, heading and body of newer.md, where the empty string is the root's
        // content.
        assertEquals(Set.of("", "新版", "咖啡馆改为九点开门。"), Set.copyOf(contents));
    }

    @Test
    void queryAnswersFirstWithASplitGroupsMergedText() throws IOException {
        String key = "仓库的钥匙放在前台左边的抽屉里。";
        // Thirty repeats make the paragraph long enough to be split at import, and the key
        // sentence appears only at its start.
        String paragraph = key + "这是一段用于填充长度的说明文字，和问题没有关系。".repeat(30);
        // A .py file skips tree building, so the whole line stays one paragraph.
        Files.writeString(docs.resolve("notes.py"), paragraph + "\n");
        FdClient.importDocuments(kb, docs.toString(), FdClient.CHUNK_EMBEDDING | FdClient.SENTENCE_EMBEDDING);

        assertEquals(hours, FdClient.query(kb, "咖啡馆几点开门？").getData().get(0).getContent());
        Chunk answer = FdClient.query(kb, "仓库的钥匙放在哪里？").getData().get(0);
        // The first answer is the split group's merged text, reported with chunk_id 0 and the
        // whole paragraph as content.
        assertEquals(0, answer.getChunk_id());
        assertEquals(paragraph, answer.getContent());
    }

    @Test
    void ruminateChunkEmbeddingFillsVectors() throws IOException {
        FdClient.importDocuments(kb, docs.toString(), 0);
        // An import without rumination flags stores no vector.
        assertNull(byContent(cafeChunks(), hours).getVector());
        assertEquals(0, FdClient.ruminate(kb, FdClient.CHUNK_EMBEDDING).getCode());
        Chunk body = byContent(cafeChunks(), hours);
        assertEquals(1024, body.getVector().length);
        assertEquals("chunk_embedded", body.getRuminate_state().get(0));
    }

    @Test
    void ruminateSummarizingFillsHeadingSummaries() throws IOException {
        FdClient.importDocuments(kb, docs.toString(), 0);
        assertEquals(0, FdClient.ruminate(kb, FdClient.SUMMARIZING).getCode());
        Chunk heading = byContent(cafeChunks(), "会员制度");
        assertEquals("章节内容：会员制度", heading.getSummary());
        assertEquals("summarized", heading.getRuminate_state().get(2));
    }

    @Test
    void ruminateSelfAskingStoresQuestions() throws IOException {
        FdClient.importDocuments(kb, docs.toString(), 0);
        assertEquals(0, FdClient.ruminate(kb, FdClient.SELF_ASKING).getCode());
        Chunk body = byContent(cafeChunks(), hours);
        // The first stored question is expected to equal the body text.
        assertEquals(hours, body.getQuestions().get(0));
        assertEquals("self_asked", body.getRuminate_state().get(4));
    }

    @Test
    void ruminateFailureLeavesTheDocumentDeletable() {
        Chunk note = new Chunk();
        note.setPath("/notes");
        note.setName("n.txt");
        note.setContent("便签");
        // Marks the chunk as not yet embedded so that the CHUNK_EMBEDDING pass picks it up.
        note.setRuminate_state(new ArrayList<>(List.of("not_chunk_embedded")));
        FdClient.addChunks(kb, List.of(note));
        // 块没有 child_ids，反刍时抛出异常
        assertThrows(NullPointerException.class, () -> FdClient.ruminate(kb, FdClient.CHUNK_EMBEDDING));
        // After the failed pass the document must still delete with code 0.
        assertEquals(0, FdClient.deleteDocument(kb, "/notes/n.txt").getCode());
    }

    @Test
    void getKBInfoReadsTheEntryOfTheManagingApplication() throws IOException {
        // Writes the info document directly, tagged with the configured global id, as the entry
        // getKBInfo reads.
        Request put = new Request("PUT", "/" + kb + Configuration.globalIndex + "/_doc/info");
        put.setJsonEntity("{\"tag\":\"" + Configuration.globalId + "\",\"chunk_num\":\"6\",\"files\":[{\"name\":\"cafe.md\","
                + "\"path\":\"/docs\",\"create_time\":\"2026-12-01T10:00:00\",\"update_time\":\"2026-12-02T10:00:00\"}]}");
        store.getRestClient().performRequest(put);
        FdResult<cn.alvevex.fd.data.GlobalInfo> info = FdClient.getKBInfo(kb);
        assertEquals("6", info.getData().getChunk_num());
        FileInfo file = info.getData().getFiles().get(0);
        assertEquals("cafe.md", file.getName());
        assertEquals("/docs", file.getPath());
        // Time strings are expected back as LocalDateTime values.
        assertEquals(LocalDateTime.of(2026, 12, 1, 10, 0), file.getCreate_time());
    }

    /**
     * Imports cafe.md with the given rumination flags, then expects each query's first hit to be
     * the body sentence that answers it.
     */
    void assertTextQueryAnswers(BiFunction<String, String, FdResult<List<Chunk>>> query, int rumination) {
        FdClient.importDocuments(kb, docs.toString(), rumination);
        assertEquals(discount, query.apply(kb, "会员有什么优惠？").getData().get(0).getContent());
        assertEquals(hours, query.apply(kb, "咖啡馆几点开门？").getData().get(0).getContent());
    }

    @Test
    void queryByText() {
        assertTextQueryAnswers(FdClient::queryByText, 0);
    }

    @Test
    void queryByTextBleu() {
        assertTextQueryAnswers(FdClient::queryByTextBleu, 0);
    }

    @Test
    void queryByTextSentenceBleu() {
        assertTextQueryAnswers(FdClient::queryByTextSentenceBleu, 0);
    }

    @Test
    void queryByTextVectorBleu() {
        // The vector variant needs chunk embeddings stored at import.
        assertTextQueryAnswers(FdClient::queryByTextVectorBleu, FdClient.CHUNK_EMBEDDING);
    }

    @Test
    void updateDocumentByPathNameReplacesTheStoredChunks() throws IOException {
        FdClient.importDocuments(kb, docs.toString(), 0);
        Chunk only = new Chunk();
        only.setPath(docs.toString());
        only.setName("cafe.md");
        only.setContent("只剩一块");
        // After the replacement only the single new chunk is found for cafe.md, and it has an id.
        store.updateDocumentByPathName(docs.toString(), "cafe.md", List.of(only), Set.of("path", "name", "content"), kb + Configuration.contentIndex);
        assertEquals(List.of("只剩一块"), cafeChunks().stream().map(Chunk::getContent).toList());
        assertNotNull(cafeChunks().get(0).getId());
        // 第一个 indexDocuments 重载的 id 含空格和路径的斜杠
        store.indexDocuments(List.of(only), kb + Configuration.contentIndex);
        // Deleting by path and name also removes the copy indexed just above.
        store.deleteDocumentByPathName(docs.toString(), "cafe.md", kb + Configuration.contentIndex);
        assertEquals(0, cafeChunks().size());
        assertTrue(FdClient.deleteKB(kb).getCode() == 0);
    }
}
