/*
 * Holds one chunk's retrieval result: the combined score, its component and extra scores, the
 * chunk itself and its original contents. Lombok @Data generates the getters, setters, equals,
 * hashCode and toString.
 */
package cn.alvevex.fd.data;

import java.util.List;

import lombok.Data;

@Data
public class ChunkScore {
    public String _id;
    public float score;
    public float part1_score;
    public float part2_score;
    public float bleu_score;
    public float reranker_score;
    public Chunk chunk;
    public List<String> allOriginContent;

    public ChunkScore(){}

    /**
     * This constructor leaves bleu_score and reranker_score at 0 and allOriginContent null.
     */
    public ChunkScore(String _id, float score, float part1_score, float part2_score, Chunk chunk) {
        this._id = _id;
        this.score = score;
        this.part1_score = part1_score;
        this.part2_score = part2_score;
        this.chunk = chunk;
    }
}
