/*
 * Stand-in for Elasticsearch, not Elasticsearch itself: an in-memory server for just the requests
 * that EsStoreInterface and QueryByText send (index PUT and DELETE, _bulk, _doc, _create, _update,
 * _search with term, bool, match and top-level knn, _mget), with their semantics. Run: EsServer
 * [port], the port defaulting to config.yml's.
 */
package stub;

import cn.alvevex.fd.interface_.es.EsConfiguration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EsServer {
    private static final Pattern standardToken = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+");
    private final Map<String, Map<String, JSONObject>> indices = new LinkedHashMap<>();

    private record Answer(int status, Object body) {}

    private record Hit(String id, double score) {}

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : EsConfiguration.port);
        System.out.println("EsServer stand-in listening");
        Thread.currentThread().join();
    }

    /**
     * Request lines are read off a plain socket.
     */
    public static EsServer start(int port) throws IOException {
        EsServer server = new EsServer();
        ServerSocket serverSocket = new ServerSocket(port);
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    daemon(() -> server.serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server;
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream())) {
            OutputStream out = socket.getOutputStream();
            for (String requestLine; (requestLine = readLine(in)) != null && !requestLine.isEmpty(); ) {
                int length = 0;
                for (String header; (header = readLine(in)) != null && !header.isEmpty(); ) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                String[] parts = requestLine.split(" ");
                Answer answer = handle(parts[0], parts[1], new String(in.readNBytes(length), StandardCharsets.UTF_8));
                byte[] body = JSON.toJSONString(answer.body()).getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + answer.status() + (answer.status() < 300 ? " OK" : " Error")
                        + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).replace("\r", "");
    }

    private synchronized Answer handle(String method, String target, String body) {
        // The query string is cut off before routing, so URL parameters such as refresh or size
        // have no effect in this stub, unlike Elasticsearch, which applies them.
        List<String> path = Arrays.stream(target.split("\\?")[0].split("/")).filter(part -> !part.isEmpty())
                .map(part -> URLDecoder.decode(part, StandardCharsets.UTF_8)).toList();
        try {
            if (path.size() == 1 && path.get(0).equals("_bulk")) {
                return bulk(body);
            }
            if (path.size() == 1 && method.equals("PUT")) {
                if (indices.containsKey(path.get(0))) {
                    return error(400, "resource_already_exists_exception", "index [" + path.get(0) + "] already exists");
                }
                // The request body is ignored, so mappings and settings sent with a new index have
                // no effect here, whereas Elasticsearch applies them when it creates the index.
                indices.put(path.get(0), new LinkedHashMap<>());
                return new Answer(200, Map.of("acknowledged", true, "index", path.get(0)));
            }
            Map<String, JSONObject> index = indices.get(path.get(0));
            if (path.size() == 3 && path.get(1).equals("_create") && index != null && index.containsKey(path.get(2))) {
                return error(409, "version_conflict_engine_exception", "[" + path.get(2) + "]: version conflict, document already exists");
            }
            // Only PUT stores a document at _doc or _create with an id; a POST to the same path
            // falls through to the lookup below and stores nothing, while Elasticsearch indexes
            // with either method.
            if (path.size() == 3 && (path.get(1).equals("_doc") || path.get(1).equals("_create")) && method.equals("PUT")) {
                indices.computeIfAbsent(path.get(0), name -> new LinkedHashMap<>()).put(path.get(2), JSON.parseObject(body));
                return new Answer(201, Map.of("_id", path.get(2), "result", "created"));
            }
            if (index == null) {
                return error(404, "index_not_found_exception", "no such index [" + path.get(0) + "]");
            }
            if (path.size() == 1 && method.equals("DELETE")) {
                indices.remove(path.get(0));
                return new Answer(200, Map.of("acknowledged", true));
            }
            if (path.size() == 2 && path.get(1).equals("_search")) {
                return search(index, body.isBlank() ? new JSONObject() : JSON.parseObject(body), path.get(0));
            }
            if (path.size() == 2 && path.get(1).equals("_mget")) {
                JSONArray docs = new JSONArray();
                for (String id : JSON.parseObject(body).getJSONArray("ids").toJavaList(String.class)) {
                    docs.add(document(path.get(0), id, index.get(id)));
                }
                return new Answer(200, Map.of("docs", docs));
            }
            if (path.size() == 3) {
                JSONObject source = index.get(path.get(2));
                if (path.get(1).equals("_update") && source != null) {
                    // The partial doc replaces top-level fields only, while Elasticsearch merges
                    // nested objects of the partial doc into the stored ones.
                    source.putAll(JSON.parseObject(body).getJSONObject("doc"));
                    return new Answer(200, Map.of("_id", path.get(2), "result", "updated"));
                }
                if (path.get(1).equals("_update")) {
                    return error(404, "document_missing_exception", "[" + path.get(2) + "]: document missing");
                }
                if (method.equals("DELETE") && index.remove(path.get(2)) != null) {
                    return new Answer(200, Map.of("_id", path.get(2), "result", "deleted"));
                }
                if (method.equals("DELETE")) {
                    return new Answer(404, Map.of("_id", path.get(2), "result", "not_found"));
                }
                return new Answer(source == null ? 404 : 200, document(path.get(0), path.get(2), source));
            }
            return error(400, "illegal_argument_exception", "unsupported request " + method + " " + target);
        } catch (RuntimeException e) {
            return error(400, "parsing_exception", String.valueOf(e.getMessage()));
        }
    }

    private static Answer error(int status, String type, String reason) {
        return new Answer(status, Map.of("error", Map.of("type", type, "reason", reason), "status", status));
    }

    private static JSONObject document(String index, String id, JSONObject source) {
        JSONObject document = new JSONObject(new LinkedHashMap<>());
        document.put("_index", index);
        document.put("_id", id);
        document.put("found", source != null);
        if (source != null) {
            document.put("_source", source);
        }
        return document;
    }

    // 每个 index 动作后跟一行文档，按 _id 覆盖；索引不存在时自动创建
    private Answer bulk(String body) {
        JSONArray items = new JSONArray();
        String[] lines = body.split("\n");
        for (int i = 0; i + 1 < lines.length; i += 2) {
            // Only index actions are read, each as a pair of lines; a create, update or delete
            // action makes the whole request fail with a 400 here, while Elasticsearch runs those
            // actions and reports each item.
            JSONObject action = JSON.parseObject(lines[i]).getJSONObject("index");
            Map<String, JSONObject> index = indices.computeIfAbsent(action.getString("_index"), name -> new LinkedHashMap<>());
            boolean created = index.put(action.getString("_id"), JSON.parseObject(lines[i + 1])) == null;
            items.add(Map.of("index", Map.of("_index", action.getString("_index"), "_id", action.getString("_id"),
                    "result", created ? "created" : "updated", "status", created ? 201 : 200)));
        }
        if (items.isEmpty()) {
            return error(400, "action_request_validation_exception", "Validation Failed: 1: no requests added;");
        }
        return new Answer(200, Map.of("took", 0, "errors", false, "items", items));
    }

    private Answer search(Map<String, JSONObject> index, JSONObject request, String indexName) {
        List<Hit> hits = new ArrayList<>();
        JSONObject knn = request.getJSONObject("knn");
        for (Map.Entry<String, JSONObject> document : index.entrySet()) {
            // When a knn section is present, any query in the request is ignored, as is a filter
            // inside knn; Elasticsearch applies the knn filter and combines knn hits with query
            // hits.
            Double score = knn != null ? cosineScore(knn, document.getValue()) : score(request.getJSONObject("query"), index, document.getValue());
            if (score != null) {
                hits.add(new Hit(document.getKey(), score));
            }
        }
        hits.sort(Comparator.comparingDouble(Hit::score).reversed());
        if (knn != null) {
            hits = hits.subList(0, Math.min(knn.getIntValue("k"), hits.size()));
        }
        int size = request.containsKey("size") ? request.getIntValue("size") : 10;
        JSONArray hitList = new JSONArray();
        for (Hit hit : hits.subList(0, Math.min(size, hits.size()))) {
            hitList.add(Map.of("_index", indexName, "_id", hit.id(), "_score", hit.score(), "_source", index.get(hit.id())));
        }
        // The total counts every hit as exact, while Elasticsearch by default stops counting at
        // 10,000 and then reports the relation as gte.
        return new Answer(200, Map.of("took", 0, "timed_out", false,
                "hits", Map.of("total", Map.of("value", hits.size(), "relation", "eq"), "hits", hitList)));
    }

    /**
     * null when the document does not match; clauses in a filter add nothing to the score.
     */
    private Double score(JSONObject query, Map<String, JSONObject> index, JSONObject document) {
        if (query == null || query.containsKey("match_all")) {
            return 1.0;
        }
        if (query.containsKey("term")) {
            Map.Entry<String, Object> term = query.getJSONObject("term").entrySet().iterator().next();
            Object value = document.get(term.getKey());
            List<?> values = value instanceof List<?> list ? list : Arrays.asList(value);
            // A matching term scores a fixed 1.0 here, while Elasticsearch scores a term query in
            // query context with BM25.
            return values.stream().anyMatch(v -> same(v, term.getValue())) ? 1.0 : null;
        }
        if (query.containsKey("bool")) {
            JSONObject bool = query.getJSONObject("bool");
            // must and must_not clauses are not read, so here they neither restrict nor score,
            // unlike in Elasticsearch.
            List<JSONObject> filter = clauses(bool.get("filter"));
            List<JSONObject> should = clauses(bool.get("should"));
            for (JSONObject clause : filter) {
                if (score(clause, index, document) == null) {
                    return null;
                }
            }
            double total = 0;
            boolean matched = false;
            for (JSONObject clause : should) {
                Double clauseScore = score(clause, index, document);
                if (clauseScore != null) {
                    total += clauseScore;
                    matched = true;
                }
            }
            return matched || should.isEmpty() || !filter.isEmpty() ? total : null;
        }
        if (query.containsKey("match")) {
            Map.Entry<String, Object> match = query.getJSONObject("match").entrySet().iterator().next();
            JSONObject params = match.getValue() instanceof JSONObject object ? object : new JSONObject(Map.of("query", match.getValue()));
            double boost = params.containsKey("boost") ? params.getDoubleValue("boost") : 1;
            return bm25(match.getKey(), params.getString("query"), index, document, boost);
        }
        throw new IllegalArgumentException("unsupported query " + query.keySet());
    }

    private static List<JSONObject> clauses(Object clauses) {
        if (clauses == null) {
            return List.of();
        }
        return clauses instanceof JSONArray array ? array.toJavaList(JSONObject.class) : List.of((JSONObject) clauses);
    }

    private static boolean same(Object stored, Object wanted) {
        if (stored instanceof Number a && wanted instanceof Number b) {
            return a.doubleValue() == b.doubleValue();
        }
        return stored != null && Objects.equals(String.valueOf(stored), String.valueOf(wanted));
    }

    // BM25, k1 1.2 和 b 0.75，统计量取自含该字段的文档
    private static Double bm25(String field, String text, Map<String, JSONObject> index, JSONObject document, double boost) {
        if (document.get(field) == null) {
            return null;
        }
        List<List<String>> fieldTokens = index.values().stream().filter(d -> d.get(field) != null)
                .map(d -> tokens(d.getString(field))).toList();
        double averageLength = fieldTokens.stream().mapToInt(List::size).average().orElse(0);
        List<String> documentTokens = tokens(document.getString(field));
        double total = 0;
        boolean matched = false;
        for (String term : tokens(text)) {
            long frequency = documentTokens.stream().filter(term::equals).count();
            if (frequency > 0) {
                long containing = fieldTokens.stream().filter(t -> t.contains(term)).count();
                double idf = Math.log(1 + (fieldTokens.size() - containing + 0.5) / (containing + 0.5));
                double norm = 1.2 * (1 - 0.75 + 0.75 * documentTokens.size() / averageLength);
                total += idf * frequency * 2.2 / (frequency + norm);
                matched = true;
            }
        }
        return matched ? total * boost : null;
    }

    // standard 分词：小写的词，每个汉字单独成词
    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = standardToken.matcher(text == null ? "" : text.toLowerCase());
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        return tokens;
    }

    private static Double cosineScore(JSONObject knn, JSONObject document) {
        JSONArray stored = document.getJSONArray(knn.getString("field"));
        JSONArray wanted = knn.getJSONArray("query_vector");
        if (stored == null || stored.size() != wanted.size()) {
            return null;
        }
        double dot = 0, storedNorm = 0, wantedNorm = 0;
        for (int i = 0; i < wanted.size(); i++) {
            dot += stored.getDoubleValue(i) * wanted.getDoubleValue(i);
            storedNorm += stored.getDoubleValue(i) * stored.getDoubleValue(i);
            wantedNorm += wanted.getDoubleValue(i) * wanted.getDoubleValue(i);
        }
        double cosine = storedNorm == 0 || wantedNorm == 0 ? 0 : dot / Math.sqrt(storedNorm * wantedNorm);
        return (1 + cosine) / 2;
    }
}
