/*
 * Holds string helpers for retrieval: one joins overlapping text pieces, and the other strips
 * question words and punctuation from a query.
 */
package cn.alvevex.fd.util;

import java.util.regex.Pattern;

public class CommonUtil {
    private static final Pattern questionWords = Pattern.compile(
            "什么|怎么样|怎么|怎样|如何|为什么|为何|哪些|哪个|哪里|哪儿|是否|请问|多少|吗|呢|\\p{P}|\\p{S}");

    /**
     * Appends next less its longest prefix, of at most maxOverlap characters, that builder already
     * ends with.
     */
    public static void mergeTwoOverlapString(StringBuilder builder, String next, int maxOverlap) {
        // Example: builder "abcde", next "cdefg", maxOverlap 4. "bcde" does not match "cdef", then
        // "cde" matches "cde", so only "fg" is appended.
        int overlap = Math.min(maxOverlap, Math.min(builder.length(), next.length()));
        while (overlap > 0 && !builder.substring(builder.length() - overlap).equals(next.substring(0, overlap))) {
            overlap--;
        }
        builder.append(next, overlap, next.length());
    }

    /**
     * 去掉问题中的标点和疑问词，只留下要检索的内容
     */
    public static String analyzeQuestion(String question) {
        // Each match becomes a space, so removed words still separate the terms around them; runs
        // of spaces then collapse to one.
        return questionWords.matcher(question).replaceAll(" ").trim().replaceAll("\\s+", " ");
    }
}
