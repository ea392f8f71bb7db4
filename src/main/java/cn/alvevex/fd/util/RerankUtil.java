/*
 * Reorders chunks by the cosine scores of their sentences against the question. getBatchScore
 * fills the score map from the stored sentence vectors. A RerankUtil built over that map and the
 * chunk map then ranks every chunk that has scores by an entropy-weighted score blended with its
 * best sentence's cosine. Chunks without scores are appended after the ranked ones, so the score
 * map has to be filled before getRerankChunks runs.
 */
package cn.alvevex.fd.util;

import cn.alvevex.fd.data.Chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sentence-level rerank: each chunk's sentence cosines give two indicators, the best sentence and
 * the share of sentences near the top, weighed by the entropy weight method.
 */
public class RerankUtil {
    /**
     * Holds the sentence cosines for each chunk id, as filled by getBatchScore. They are read here
     * but never changed.
     */
    private final Map<String, List<Float>> scores;
    private final Map<String, Chunk> chunks;
    /**
     * Sets how far below the best sentence overall a cosine may fall and still count as near the
     * top; 0.1 puts the cutoff at 90% of that maximum.
     */
    private final float thresholdPercent;
    private final float entropyWeight;
    private final float bestSentenceWeight;

    public RerankUtil(Map<String, List<Float>> scores, Map<String, Chunk> chunks, float thresholdPercent,
                      float entropyWeight, float bestSentenceWeight) {
        this.scores = scores;
        this.chunks = chunks;
        this.thresholdPercent = thresholdPercent;
        this.entropyWeight = entropyWeight;
        this.bestSentenceWeight = bestSentenceWeight;
    }

    /**
     * An id's sentence_vector holds its sentences' embeddings one after another; each slice of the
     * question's length gets its cosine with the question.
     */
    public static void getBatchScore(Map<String, List<Float>> sentenceByIds, float[] questionEmbedding, Map<String, List<Float>> scores) {
        int dim = questionEmbedding.length;
        for (Map.Entry<String, List<Float>> entry : sentenceByIds.entrySet()) {
            List<Float> vector = entry.getValue();
            List<Float> cosines = new ArrayList<>();
            // A trailing part shorter than the question's length is ignored. An empty vector
            // yields an empty list, which getRerankChunks treats as unscored.
            for (int start = 0; start + dim <= vector.size(); start += dim) {
                double dot = 0, sentenceNorm = 0, questionNorm = 0;
                for (int j = 0; j < dim; j++) {
                    float value = vector.get(start + j);
                    dot += value * questionEmbedding[j];
                    sentenceNorm += value * value;
                    questionNorm += questionEmbedding[j] * questionEmbedding[j];
                }
                double norm = Math.sqrt(sentenceNorm * questionNorm);
                // A zero vector on either side gives a cosine of 0 instead of dividing by zero.
                cosines.add(norm == 0 ? 0f : (float) (dot / norm));
            }
            // Overwrites any earlier list for the same id in the caller's map.
            scores.put(entry.getKey(), cosines);
        }
    }

    public List<Chunk> getRerankChunks() {
        List<String> candidates = new ArrayList<>();
        List<Chunk> rest = new ArrayList<>();
        for (Map.Entry<String, Chunk> entry : chunks.entrySet()) {
            List<Float> cosines = scores.get(entry.getKey());
            // Chunks without scores skip all weighting and keep the iteration order of the chunk
            // map at the end of the result.
            if (cosines == null || cosines.isEmpty()) {
                rest.add(entry.getValue());
            } else {
                candidates.add(entry.getKey());
            }
        }
        int m = candidates.size();
        // indicators[0] 最佳句子得分，indicators[1] 接近最高分的句子占比
        double[][] indicators = new double[2][m];
        for (int i = 0; i < m; i++) {
            indicators[0][i] = Collections.max(scores.get(candidates.get(i)));
        }
        // Example: best sentences of 0.8 and 0.6 with thresholdPercent 0.1 give a threshold of
        // 0.72. A chunk with cosines 0.75 and 0.5 then gets a share of 0.5.
        float threshold = (1 - thresholdPercent) * (float) Arrays.stream(indicators[0]).max().orElse(0);
        for (int i = 0; i < m; i++) {
            List<Float> cosines = scores.get(candidates.get(i));
            indicators[1][i] = (double) cosines.stream().filter(cosine -> cosine >= threshold).count() / cosines.size();
        }
        double[][] normalised = new double[2][m];
        double[] divergence = new double[2];
        for (int k = 0; k < 2; k++) {
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
            for (double x : indicators[k]) {
                min = Math.min(min, x);
                max = Math.max(max, x);
            }
            for (int i = 0; i < m; i++) {
                // Min-max scaling maps each indicator onto 0 to 1. When all chunks tie, each gets
                // 1, so the sum used below is never zero.
                normalised[k][i] = max > min ? (indicators[k][i] - min) / (max - min) : 1;
                sum += normalised[k][i];
            }
            double entropy = 0;
            for (int i = 0; i < m; i++) {
                double p = normalised[k][i] / sum;
                // Computes the entropy of the scaled values read as a distribution, with 0·log 0
                // counted as 0.
                entropy -= p > 0 ? p * Math.log(p) : 0;
            }
            // An indicator that separates the chunks sharply gets a divergence near 1 and so more
            // weight. Example: m = 2 with scaled values 1 and 0 gives entropy 0 and divergence 1.
            // With a single chunk the divergence is 0.
            divergence[k] = m > 1 ? 1 - entropy / Math.log(m) : 0;
        }
        double divergenceSum = divergence[0] + divergence[1];
        Map<String, Double> finalScores = new HashMap<>();
        for (int i = 0; i < m; i++) {
            double entropyScore = 0;
            for (int k = 0; k < 2; k++) {
                // If neither indicator varies, each weighs 0.5.
                double weight = divergenceSum > 0 ? divergence[k] / divergenceSum : 0.5;
                entropyScore += weight * normalised[k][i];
            }
            // The best-sentence cosine counts twice: once scaled inside the entropy score and once
            // raw, multiplied by bestSentenceWeight.
            finalScores.put(candidates.get(i), entropyWeight * entropyScore + bestSentenceWeight * indicators[0][i]);
        }
        // Ties keep the order of candidates because List.sort is stable.
        candidates.sort(Comparator.comparingDouble(finalScores::get).reversed());
        List<Chunk> result = new ArrayList<>();
        candidates.forEach(id -> result.add(chunks.get(id)));
        result.addAll(rest);
        return result;
    }
}
