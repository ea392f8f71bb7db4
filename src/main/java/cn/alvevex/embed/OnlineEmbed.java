/*
 * Sends JSON POST requests to the configured embedding and chat URLs through one shared HttpClient
 * and reads the first result out of each reply. Both public methods catch every exception, print
 * its stack trace and return an empty value, so a caller sees failure only as a zero-length vector
 * or an empty string.
 */
package cn.alvevex.embed;

import cn.alvevex.config.Configuration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

/**
 * Client of the embedding and chat model service at the URLs in prepare_config.yml.
 */
public class OnlineEmbed {
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * 获取文本的向量，失败时返回空数组
     */
    public float[] getEmbed(String text) {
        try {
            // The request body is {"input": text}, and the vector is read from data[0].embedding
            // of the reply.
            JSONObject answer = post(Configuration.embeddingUrl, Map.of("input", text));
            return answer.getJSONArray("data").getJSONObject(0).getObject("embedding", float[].class);
        } catch (Exception e) {
            e.printStackTrace();
            return new float[0];
        }
    }

    /**
     * 单轮对话，失败时返回空字符串
     */
    public String chat(String prompt) {
        try {
            // Sends a single user message with no system prompt or history, so each call stands
            // alone.
            Map<String, Object> body = Map.of("messages", List.of(Map.of("role", "user", "content", prompt)));
            JSONObject answer = post(Configuration.chatUrl, body);
            return answer.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static JSONObject post(String url, Object body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body)))
                .build();
        // The reply body is parsed as JSON whatever its HTTP status. A body without the expected
        // keys makes the caller's lookup throw, and the caller's catch turns that into its empty
        // result.
        return JSON.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
