/*
 * Checks the orders that NewRerank's bleuRerank and bleuSentenceRerank leave in a TextResult's
 * chunk list for a fixed question, and reads each order back through the ChunkScore ids.
 */
package cn.alvevex.fd.util;

import cn.alvevex.fd.data.Chunk;
import cn.alvevex.fd.data.ChunkScore;
import cn.alvevex.fd.data.TextResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NewRerankTest {

    /**
     * Each content doubles as its ChunkScore's id, so order() yields the reranked contents, and
     * the other numeric arguments start at zero.
     */
    private static TextResult result(String question, String... contents) {
        List<ChunkScore> scores = new ArrayList<>();
        for (String content : contents) {
            Chunk chunk = new Chunk();
            chunk.setContent(content);
            scores.add(new ChunkScore(content, 0, 0, 0, chunk));
        }
        return new TextResult(question, null, null, null, scores);
    }

    private static List<String> order(TextResult result) {
        return result.textResult.stream().map(ChunkScore::get_id).toList();
    }

    @Test
    void bleuRerankPutsTheContentSharingMostNgramsFirst() {
        TextResult result = result("会员生日送拿铁", "营业时间是早上八点。", "会员生日可以领取拿铁。", "会员打九折。");
        new NewRerank().bleuRerank(result, 1, 4);
        assertEquals(List.of("会员生日可以领取拿铁。", "会员打九折。", "营业时间是早上八点。"), order(result));
    }

    @Test
    void sentenceRerankScoresTheBestSentencesNotTheWholeContent() {
        // scattered holds every character of the question, but spread over four sentences, while
        // together has the whole question as one sentence.
        String scattered = "会员卡。生日快乐。免费送。一杯拿铁。";
        String together = "今天下雨。会员生日送拿铁。";
        TextResult result = result("会员生日送拿铁", scattered, together);
        new NewRerank().bleuRerank(result, 1, 4);
        assertEquals(List.of(together, scattered), order(result));

        result = result("会员生日送拿铁", scattered, together);
        new NewRerank().bleuSentenceRerank(result, 1, 4);
        assertEquals(List.of(together, scattered), order(result));
        // The winning sentence equals the question, so its score is expected to be exactly 1.0.
        assertEquals(1.0F, result.textResult.get(0).getBleu_score(), 1e-6);

        result = result("会员生日送拿铁", together, "会员生日送拿铁。会员生日送拿铁。会员生日送拿铁。");
        // With the extra argument 3, the content that repeats the question three times is expected
        // first, which puts together second.
        new NewRerank().bleuSentenceRerank(result, 1, 4, 3);
        assertEquals(together, order(result).get(1));
    }
}
