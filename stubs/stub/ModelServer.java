/*
 * Stand-in for the embedding and chat model service, not a model: embeddings are hashed character
 * unigrams and bigrams, and a chat answer is a JSON object with the keys that the prompt's format
 * asks for, each filled with a sentence of the prompt's text. Run: ModelServer [port], the port
 * defaulting to prepare_config.yml's.
 */
package stub;

import cn.alvevex.config.Configuration;
import cn.alvevex.util.SentenceSplitter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelServer {
    public static final int dims = 1024;
    private static final Pattern quotedKey = Pattern.compile("[\"']([^\"']+)[\"']\\s*:");

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : URI.create(Configuration.embeddingUrl).getPort());
        System.out.println("ModelServer stand-in listening");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(URI.create(Configuration.embeddingUrl).getPath(), exchange -> reply(exchange,
                Map.of("data", List.of(Map.of("index", 0, "embedding", embed(request(exchange).getString("input")))))));
        server.createContext(URI.create(Configuration.chatUrl).getPath(), exchange -> {
            List<JSONObject> messages = request(exchange).getJSONArray("messages").toJavaList(JSONObject.class);
            String content = chat(messages.get(messages.size() - 1).getString("content"));
            reply(exchange, Map.of("choices", List.of(Map.of("index", 0, "message", Map.of("role", "assistant", "content", content)))));
        });
        server.start();
        return server;
    }

    private static JSONObject request(HttpExchange exchange) throws IOException {
        return JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, Object answer) throws IOException {
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // 字符一元和二元组哈希到 1024 维，再做 L2 归一化
    static float[] embed(String text) {
        float[] vector = new float[dims];
        String lower = text.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            vector[Math.floorMod(lower.substring(i, i + 1).hashCode(), dims)] += 1;
            if (i + 1 < lower.length()) {
                vector[Math.floorMod(lower.substring(i, i + 2).hashCode(), dims)] += 1;
            }
        }
        double norm = 0;
        for (float value : vector) {
            norm += value * value;
        }
        for (int i = 0; norm > 0 && i < dims; i++) {
            vector[i] /= (float) Math.sqrt(norm);
        }
        return vector;
    }

    /**
     * The instruction is the first line that mentions json; the keys are the quoted ones from there
     * on, and the text is what comes before.
     */
    static String chat(String prompt) {
        List<String> lines = Arrays.asList(prompt.split("\\R"));
        int instruction = 0;
        while (instruction < lines.size() && !lines.get(instruction).toLowerCase().contains("json")) {
            instruction++;
        }
        List<String> sentences = new SentenceSplitter().chineseSegment(String.join("\n", lines.subList(0, instruction)));
        Matcher key = quotedKey.matcher(String.join("\n", lines.subList(instruction, lines.size())));
        Map<String, String> answer = new LinkedHashMap<>();
        for (int i = 0; key.find(); i++) {
            answer.put(key.group(1), sentences.isEmpty() ? "" : sentences.get(i % sentences.size()));
        }
        return JSON.toJSONString(answer);
    }
}
