/*
 * Holds one question's retrieval outcome: the question's own data and the list of ChunkScore
 * results found for it. Lombok @Data supplies the accessors, and the public fields can also be set
 * directly. Neither constructor fills entropyWeight, thresholdScore or recallPos, so they stay
 * null until assigned.
 */
package cn.alvevex.fd.data;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

@Data
public class TextResult {
    public String question;
    public String nodeId;
    public String docName;
    public String answer;
    public double[] entropyWeight;
    public double[] thresholdScore;
    public List<Integer> recallPos;
    public List<ChunkScore> textResult;

    public TextResult(){}

    /**
     * Reads the keys question, node_id, doc_name and answer from the JSON object and passes them
     * to the five-argument constructor.
     */
    public TextResult(JSONObject question, List<ChunkScore> textResult){
        this(question.getString("question"), question.getString("node_id"),
                question.getString("doc_name"), question.getString("answer"), textResult);
    }

    public TextResult(String question, String nodeId, String docName, String answer, List<ChunkScore> textResult) {
        this.question = question;
        this.nodeId = nodeId;
        this.docName = docName;
        this.answer = answer;
        this.textResult = textResult;
    }
}
