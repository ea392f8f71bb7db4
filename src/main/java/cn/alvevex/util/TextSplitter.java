package cn.alvevex.util;

import java.util.ArrayList;
import java.util.List;

public class TextSplitter {

    /**
     * Pieces of maxLength characters, each starting maxLength - maxOverlap after the one before;
     * the last one ends at the end of the content.
     */
    public static List<String> split(String content, int maxLength, int maxOverlap) {
        List<String> pieces = new ArrayList<>();
        for (int start = 0; ; start += maxLength - maxOverlap) {
            int end = Math.min(start + maxLength, content.length());
            pieces.add(content.substring(start, end));
            if (end == content.length()) {
                return pieces;
            }
        }
    }
}
