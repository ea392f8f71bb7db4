/*
 * Splits text into trimmed sentences after each of 。！？；!?; and at every line break, keeping the
 * punctuation with its sentence.
 */
package cn.alvevex.util;

import java.util.ArrayList;
import java.util.List;

public class SentenceSplitter {

    /**
     * 按句末标点和换行切分句子，去掉空句
     */
    public List<String> chineseSegment(String text) {
        List<String> sentences = new ArrayList<>();
        for (String sentence : text.split("(?<=[。！？；!?;])|\\R")) {
            if (!sentence.isBlank()) {
                sentences.add(sentence.trim());
            }
        }
        return sentences;
    }
}
