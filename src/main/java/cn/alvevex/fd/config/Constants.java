/*
 * Fixed scoring constants; the entropy and best-sentence weights add up to 1.
 */
package cn.alvevex.fd.config;

public class Constants {
    public static final float ThresholdPercent = 0.2f;
    public static final float EntropyScoreWeight = 0.7f;
    public static final float BestSentenceScoreWeight = 0.3f;
    public static final int maxOverlap = 30;
}
