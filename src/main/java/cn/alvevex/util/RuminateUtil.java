/*
 * Wraps one shared OnlineEmbed client and one SentenceSplitter, both static, to turn text into
 * vectors and to prompt a chat model for questions, chapter abstracts and short summaries. Each
 * generating method builds a prompt, sends it through chat, parses the reply as JSON and reads
 * fixed keys. When parsing fails or a key is absent, they fall back to an empty list, an empty
 * string or null, depending on the method.
 */
package cn.alvevex.util;

import cn.alvevex.embed.OnlineEmbed;
import cn.alvevex.pre_process.utils_entity.Node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RuminateUtil {
    private static OnlineEmbed onlineEmbed = new OnlineEmbed();
    private static SentenceSplitter sentenceSplitter = new SentenceSplitter();

    /**
     * 获取1024维度的向量
     */
    public static float[] getEmbedding(String content){
        // Callers below assume at least 1024 floats come back; a shorter array makes
        // getSentenceEmbedding index out of bounds.
        return onlineEmbed.getEmbed(content);
    }

    public static float[] getSentenceEmbedding(String content){
        List<String> sentences = sentenceSplitter.chineseSegment(content);
        // 每个句子占1024维，依次拼接存放所有句子的向量
        float[] sentenceVector = new float[1024 * sentences.size()];
        float[] vector = null;
        for (int i = 0; i < sentences.size(); i++) {
            vector = getEmbedding(sentences.get(i));
            for (int j = 0; j < 1024; j++) {
                // Sentence i fills offsets i*1024 to i*1024+1023, so with three sentences the
                // second one occupies 1024 to 2047 of a 3072-float array. Empty text from the
                // splitter yields a zero-length array.
                sentenceVector[i * 1024 + j] = vector[j];
            }
        }
        return sentenceVector;
    }

    /**
     * 生成三个问题
     */
    public static List<String> generateQuestions(String content){
        List<String> questions = new ArrayList<>();
        String prompt = content +
                "\n根据以上的文本内容，生成3个相应的问题。请按照以下的json格式生成内容\n" +
                "```json\n" +
                "{\n" +
                "    '问题一': '问题一的内容',\n" +
                "    '问题二': '问题二的内容',\n" +
                "    '问题三': '问题三的内容',\n" +
                "}\n" +
                "'''";
        String result = onlineEmbed.chat(prompt);
        // Code fences are stripped so that JSON.parse sees only the object. If parsing throws,
        // parseObject stays null and the list is returned empty.
        result = result.replace("```json", "");
        result = result.replace("```", "");
        Object parseObject = null;
        try{
            parseObject = JSON.parse(result);
        }catch (Exception ignored){}
        if (parseObject != null) {
            JSONObject jsonObject = JSON.parseObject(result);
            // Each key is checked separately, so the result holds zero to three questions, in key
            // order.
            if (jsonObject.getString("问题一") != null) {
                questions.add(jsonObject.getString("问题一"));
            }
            if (jsonObject.getString("问题二") != null) {
                questions.add(jsonObject.getString("问题二"));
            }
            if (jsonObject.getString("问题三") != null) {
                questions.add(jsonObject.getString("问题三"));
            }
        }

        return questions;
    }

    /**
     * 生成章节摘要
     */
    public static String generateAbstract(Node root, List<Node> children){
        List<String> abstracts = new ArrayList<>();
        for (Node child : children) {
            // A child with a null or empty summary contributes its raw content instead.
            if(child.getSummary() == null || child.getSummary().isEmpty()){
                abstracts.add(child.getContent());
            }else {
                abstracts.add(child.getSummary());
            }
        }
        String rootContent = root.getContent();
        StringBuilder prompt = new StringBuilder("章节内容：" + rootContent);
        for (String childAbstract : abstracts) {
            prompt.append("\n子节点摘要：").append(childAbstract);
        }
        prompt.append("\n请根据以上内容，生成一个完整的摘要。请按照以下的json格式生成内容\n" +
                "```json\n" +
                "{\n" +
                "    \"摘要\": \"摘要的内容\"\n" +
                "}\n" +
                "```");
        System.out.println("正在生成章节摘要");
        String result = onlineEmbed.chat(prompt.toString());
        result = result.replace("```json", "");
        result = result.replace("```", "");
        Object parseObject = null;
        try{
            parseObject = JSON.parse(result);
        }catch (Exception ignored){}
        if (parseObject != null) {
            // A reply that parses as JSON but is not an object makes this call throw.
            JSONObject jsonObject = JSON.parseObject(result);
            if(jsonObject.getString("摘要") != null){
                return jsonObject.getString("摘要");
            }
        }
        // On failure the raw reply and the root's tree node id are printed, and an empty string is
        // returned rather than null.
        System.out.println(result);
        System.out.println(root.getTree_node_id());
        return "";
    }

    /**
     * 生成摘要
     */
    public static String getSummary(String content){
        String prompt = content +
                "\n根据以上的文本内容，生成一个总结，简略但不失原意，不超过100字，不要生成文本之外的内容。请按照以下的json格式生成内容\n" +
                "{'总结': '总结的内容'}";
        // Fences are not stripped here. Any parse failure or missing key leads to null.
        String result = onlineEmbed.chat(prompt);
        Object parseObject = null;
        try{
            parseObject = JSON.parse(result);
        }catch (Exception ignored){}
        if (parseObject != null) {
            JSONObject jsonObject = JSON.parseObject(result);
            if(jsonObject.get("总结") != null) {
                // The cast assumes the value is a JSON string.
                return (String) jsonObject.get("总结");
            }
        }
        return null;
    }

}
