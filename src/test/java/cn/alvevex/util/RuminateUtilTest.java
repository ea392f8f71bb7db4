/*
 * Calls StandIns.start() before RuminateUtil's model calls, then expects the first sentence as the
 * summary and every sentence as a question; two sentences are expected to give 2 * 1024 embedding
 * floats.
 */
package cn.alvevex.util;

import cn.alvevex.StandIns;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RuminateUtilTest {

    @Test
    void summaryAndQuestionsComeBackParsedFromTheModelService() throws Exception {
        StandIns.start();
        String content = "咖啡馆每天八点开门。会员享受九折。生日送拿铁。";
        assertEquals("咖啡馆每天八点开门。", RuminateUtil.getSummary(content));
        assertEquals(List.of("咖啡馆每天八点开门。", "会员享受九折。", "生日送拿铁。"), RuminateUtil.generateQuestions(content));
        assertEquals(2 * 1024, RuminateUtil.getSentenceEmbedding("第一句。第二句。").length);
    }
}
