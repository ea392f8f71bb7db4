/*
 * Tests how RerankUtil orders chunks from each chunk's list of sentence scores, and how
 * getBatchScore turns concatenated sentence vectors into cosine scores against the question.
 */
package cn.alvevex.fd.util;

import cn.alvevex.fd.data.Chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RerankUtilTest {

    private static List<String> rerank(Map<String, List<Float>> scores, String... ids) {
        Map<String, Chunk> chunks = new LinkedHashMap<>();
        for (String id : ids) {
            Chunk chunk = new Chunk();
            chunk.setId(id);
            chunks.put(id, chunk);
        }
        return new RerankUtil(scores, chunks, 0.2F, 0.7F, 0.3F).getRerankChunks().stream().map(Chunk::getId).toList();
    }

    @Test
    void theBestSentenceComesFirstAndUnscoredChunksLast() {
        // The chunk none has no entry and empty has an empty list; both are expected after the
        // scored chunks, in their input order.
        Map<String, List<Float>> scores = Map.of("weak", List.of(0.3F, 0.2F), "strong", List.of(0.9F, 0.1F), "empty", List.of());
        assertEquals(List.of("strong", "weak", "empty", "none"), rerank(scores, "empty", "weak", "none", "strong"));
    }

    @Test
    void withEqualBestSentencesMoreSentencesNearTheTopWin() {
        // The top sentence of each chunk scores 0.9, so two's second sentence at 0.85 is what puts
        // two ahead.
        Map<String, List<Float>> scores = Map.of("one", List.of(0.9F, 0.1F, 0.1F), "two", List.of(0.9F, 0.85F, 0.1F));
        assertEquals(List.of("two", "one"), rerank(scores, "one", "two"));
    }

    @Test
    void batchScoreCutsTheSentenceVectorIntoSlicesOfTheQuestionsLength() {
        Map<String, List<Float>> scores = new HashMap<>();
        // With a question of length 2, the six values of a split into [1,0], [0,2] and [3,3];
        // their cosines with [1,0] are 1, 0 and 3/sqrt(18), which equals sqrt(0.5).
        RerankUtil.getBatchScore(Map.of("a", List.of(1F, 0F, 0F, 2F, 3F, 3F), "b", List.of()), new float[]{1F, 0F}, scores);
        assertEquals(List.of(1F, 0F, (float) Math.sqrt(0.5)), scores.get("a"));
        assertEquals(List.of(), scores.get("b"));
    }
}
