/*
 * Rescores text-search hits in place by character n-gram BLEU against the question, either over a
 * chunk's whole content or over its best sentences. It then sorts the hit list by that score,
 * highest first. The search score plays no part in the new order, ties keep the previous order
 * because List.sort is stable, and a null content counts as an empty string.
 */
package cn.alvevex.fd.util;

import cn.alvevex.fd.data.ChunkScore;
import cn.alvevex.fd.data.TextResult;
import cn.alvevex.util.SentenceSplitter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reorders text hits by the BLEU of the question against their content.
 */
public class NewRerank {
    private final SentenceSplitter sentenceSplitter = new SentenceSplitter();

    public void bleuRerank(TextResult result, int minN, int maxN) {
        for (ChunkScore chunkScore : result.textResult) {
            // The question is the candidate and the content is the reference, so the score
            // measures how much of the question appears in the chunk, not the other way round.
            chunkScore.setBleu_score((float) bleu(result.question, content(chunkScore), minN, maxN));
        }
        sort(result);
    }

    public void bleuSentenceRerank(TextResult result, int minN, int maxN) {
        bleuSentenceRerank(result, minN, maxN, 1);
    }

    /**
     * Each chunk scores the mean BLEU of its topN best sentences.
     */
    public void bleuSentenceRerank(TextResult result, int minN, int maxN, int topN) {
        for (ChunkScore chunkScore : result.textResult) {
            // A chunk with no non-blank sentences averages an empty stream and scores 0.
            double mean = sentenceSplitter.chineseSegment(content(chunkScore)).stream()
                    .map(sentence -> bleu(result.question, sentence, minN, maxN))
                    .sorted(Comparator.reverseOrder()).limit(topN)
                    .mapToDouble(Double::doubleValue).average().orElse(0);
            chunkScore.setBleu_score((float) mean);
        }
        sort(result);
    }

    private static String content(ChunkScore chunkScore) {
        String content = chunkScore.chunk.getContent();
        return content == null ? "" : content;
    }

    private static void sort(TextResult result) {
        result.textResult.sort(Comparator.comparingDouble(ChunkScore::getBleu_score).reversed());
    }

    /**
     * The candidate's character n-grams, n from minN to maxN as far as it is long, clipped against
     * the reference; the geometric mean of the smoothed precisions (matches + 1) / (count + 1).
     */
    static double bleu(String candidate, String reference, int minN, int maxN) {
        double logSum = 0;
        int sizes = 0;
        // Sizes longer than the question are skipped. If minN exceeds the question's length, no
        // size runs and the result is 0.
        for (int n = minN; n <= Math.min(maxN, candidate.length()); n++) {
            Map<String, Integer> referenceGrams = grams(reference, n);
            Map<String, Integer> candidateGrams = grams(candidate, n);
            int matches = 0;
            int count = 0;
            for (Map.Entry<String, Integer> gram : candidateGrams.entrySet()) {
                // Clipping: a gram that appears twice in the question but once in the content
                // counts as one match.
                matches += Math.min(gram.getValue(), referenceGrams.getOrDefault(gram.getKey(), 0));
                count += gram.getValue();
            }
            // Add-one smoothing keeps the log finite when nothing matches. Example: 3 question
            // bigrams with 1 found in the content give log(2/4).
            logSum += Math.log((matches + 1.0) / (count + 1.0));
            sizes++;
        }
        return sizes == 0 ? 0 : Math.exp(logSum / sizes);
    }

    private static Map<String, Integer> grams(String text, int n) {
        Map<String, Integer> grams = new HashMap<>();
        for (int i = 0; i + n <= text.length(); i++) {
            grams.merge(text.substring(i, i + n), 1, Integer::sum);
        }
        return grams;
    }
}
