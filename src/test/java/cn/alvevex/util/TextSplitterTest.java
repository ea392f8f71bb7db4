/*
 * Splits text with TextSplitter.split at size 100 and overlap 30, then checks that
 * CommonUtil.mergeTwoOverlapString, given the same overlap, joins the pieces back into the exact
 * text.
 */
package cn.alvevex.util;

import cn.alvevex.fd.util.CommonUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextSplitterTest {

    @Test
    void piecesOverlapAndMergeBackToTheText() {
        StringBuilder text = new StringBuilder();
        // Numbered sentences are appended until the text holds at least 1234 characters.
        for (int i = 0; text.length() < 1234; i++) {
            text.append("第").append(i).append("句话。");
        }
        List<String> pieces = TextSplitter.split(text.toString(), 100, 30);
        for (int i = 1; i < pieces.size(); i++) {
            // Every piece except the last is exactly 100 characters long and ends with the first
            // 30 characters of the next piece.
            assertEquals(100, pieces.get(i - 1).length());
            assertTrue(pieces.get(i - 1).endsWith(pieces.get(i).substring(0, 30)));
        }
        assertTrue(text.toString().endsWith(pieces.get(pieces.size() - 1)));

        StringBuilder merged = new StringBuilder(pieces.get(0));
        pieces.subList(1, pieces.size()).forEach(piece -> CommonUtil.mergeTwoOverlapString(merged, piece, 30));
        assertEquals(text.toString(), merged.toString());
    }

    @Test
    void repeatedTextMergesBackWhole() {
        // 250 copies of one letter make every window look alike, yet merging must still restore
        // all 250 characters.
        String text = "a".repeat(250);
        List<String> pieces = TextSplitter.split(text, 100, 30);
        StringBuilder merged = new StringBuilder(pieces.get(0));
        pieces.subList(1, pieces.size()).forEach(piece -> CommonUtil.mergeTwoOverlapString(merged, piece, 30));
        assertEquals(text, merged.toString());
    }
}
