/*
 * Implements the store over Elasticsearch's REST API with one low-level RestClient built from
 * EsConfiguration, whose head prefix starts most endpoints. Writes go through the _bulk endpoint
 * as newline-delimited action and source lines. Reads go through _search or _mget with bodies
 * filled into EsTemplate patterns, and the hits are turned back into Chunk objects from their
 * _source. Deletion by path and name first searches for the matching ids and then deletes them one
 * by one. A lock document and an operation_state field, with its updates, give callers a
 * coordination record per index.
 */
package cn.alvevex.fd.interface_.es;

import cn.alvevex.fd.config.Configuration;
import cn.alvevex.fd.data.Chunk;
import cn.alvevex.fd.data.GlobalIndexUnit;
import cn.alvevex.fd.data.RuminateState;
import cn.alvevex.fd.interface_.StoreInterface;
import cn.alvevex.fd.util.CommonUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.NodeSelector;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class EsStoreInterface extends StoreInterface {
    /**
     * Built once in the constructor and used by every method; after close releases it, requests on
     * this instance fail.
     */
    private final RestClient restClient;

    public RestClient getRestClient() {
        return restClient;
    }

    public EsStoreInterface() {
        // Reading EsConfiguration.host here runs that class's static loader, so config.yml is read
        // before the first client is built.
        RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(EsConfiguration.host, EsConfiguration.port));

        /*
            设置失败监听器，该监听器在每次节点发生故障时会得到通知
         */
        restClientBuilder.setFailureListener(new RestClient.FailureListener() {
            @Override
            public void onFailure(Node node) {
                System.out.printf("失败:node=%s\n", node);
            }
        });

        /*
            设置节点选择器，请求不发送到专用 master 节点
         */
        restClientBuilder.setNodeSelector(NodeSelector.SKIP_DEDICATED_MASTERS);

        /*
            修改默认请求配置的回调，按配置设置套接字读取超时
         */
        restClientBuilder.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
            @Override
            public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                // setSocketTimeout takes milliseconds, so a configured timeout of 30000 waits up
                // to 30 seconds for data on an open socket.
                return requestConfigBuilder.setSocketTimeout(EsConfiguration.timeout);
            }
        });
        restClient = restClientBuilder.build();
    }

    @Override
    public void close() throws IOException {
        restClient.close();
    }

    @Override
    public void createIndex(String indexName) throws IOException {
        Request request = new Request(
                "PUT",
                String.format(EsConfiguration.head + "/%s", indexName)
        );
        // The mapping is chosen by index name suffix, checked in the order content, sentence,
        // global; a name ending in none of them sends no request at all.
        if (indexName.endsWith(Configuration.contentIndex)) {
            // The mappings text is inserted as raw JSON, so the resource must hold a bare mappings
            // object.
            String body = String.format("{\"mappings\":%s}", EsTemplate.contentMappings);
            request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));
            restClient.performRequest(request);
        }
        else if (indexName.endsWith(Configuration.sentenceIndex)) {
            String body = String.format("{\"mappings\":%s}", EsTemplate.sentenceMappings);
            request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));
            restClient.performRequest(request);
        }
        else if (indexName.endsWith(Configuration.globalIndex)) {
            String body = String.format("{\"mappings\":%s}", EsTemplate.globalMappings);
            request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));
            restClient.performRequest(request);
        }
        else {
            System.out.println("indexName is not contentIndex or sentenceIndex or globalIndex");
        }
    }

    @Override
    public void deleteIndex(String indexName) throws IOException {
        Request request = new Request(
                "DELETE",
                String.format(EsConfiguration.head + "/%s", indexName));
        restClient.performRequest(request);
    }

    @Override
    public void indexDocuments(List<Chunk> chunks, String indexName) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Chunk chunk : chunks) {
            // This id joins path, name, tree node id and chunk id with spaces, which is why
            // deleteDocumentsByIds URL-encodes ids. The same chunk gets a different id here than
            // from the field-subset overload.
            String id = String.format("%s %s %d %s", chunk.getPath(), chunk.getName(), chunk.getTree_node_id(),
                    chunk.getChunk_id());
            // Each document takes two lines: the action naming the index and id, then the source.
            // _bulk needs every line, the last included, to end with a newline.
            sb.append(
                    String.format("{\"index\":{\"_index\":\"%s\",\"_id\":\"%s\"}}\n", indexName, id)
            );
            // fastjson serializes the whole Chunk, so the stored source holds all of its
            // serialized properties.
            sb.append(JSON.toJSONString(chunk)).append("\n");
        }
        Request request = new Request("POST", EsConfiguration.head + "/_bulk");
        request.setEntity(new NStringEntity(sb.toString(), ContentType.APPLICATION_JSON));

        // A bulk request can answer 200 while single items fail; the per-item results stay in the
        // response body, and only the response status line is printed.
        Response response = restClient.performRequest(request);
        System.out.println(response);
    }

    /*
        index时会覆盖整个文档，这里只写入 fields 中指定的字段
     */
    @Override
    public void indexDocuments(List<Chunk> chunks, Set<String> fields, String indexName) throws IOException {

        StringBuilder sb = new StringBuilder();
        for (Chunk chunk : chunks) {
            // Joins the four keys with underscores; for example path "a", name "b", node 1 and
            // chunk 2 give "a_b_1_2". nameUUIDFromBytes hashes that into a version 3 UUID, so the
            // same chunk always maps to the same id. getBytes uses the platform charset, so
            // non-ASCII paths hash by that charset.
            String idString = String.format("%s_%s_%d_%s", chunk.getPath(), chunk.getName(), chunk.getTree_node_id(), chunk.getChunk_id());

            // 生成基于MD5的UUID
            String id = UUID.nameUUIDFromBytes(idString.getBytes()).toString();
            sb.append(
                    String.format("{\"index\":{\"_index\":\"%s\",\"_id\":\"%s\"}}\n", indexName, id)
            );

            JSONObject jsonObject = new JSONObject();
            // getField sees only public fields of Chunk; a name that is not one is printed and
            // left out of this document rather than failing the batch.
            for (String field : fields) {
                try {
                    jsonObject.put(field, Chunk.class.getField(field).get(chunk));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sb.append(jsonObject.toJSONString()).append("\n");
        }
        Request request = new Request("POST", EsConfiguration.head + "/_bulk");
        request.setEntity(new NStringEntity(sb.toString(), ContentType.APPLICATION_JSON));

        Response response = restClient.performRequest(request);
        System.out.println(response);
    }

    /*
        索引 GlobalIndexUnit 类型的文档数据到 Elasticsearch
     */
    @Override
    public void indexGlobalDocuments(List<GlobalIndexUnit> list, String indexName) throws IOException {

        StringBuilder sb = new StringBuilder();

        /* 组织批量索引请求的文档数据 */
        for (GlobalIndexUnit globalIndexUnit : list) {

            // 文档id
            sb.append(
                    String.format("{\"index\":{\"_index\":\"%s\",\"_id\":\"%s\"}}\n", indexName, globalIndexUnit.getId())
            );
            // 文档内容
            JSONObject jsonObject = new JSONObject();
            // Only path, name and operation_state are stored; the unit's id lives only in the
            // action line, as the document _id.
            jsonObject.put("path", globalIndexUnit.getPath());
            jsonObject.put("name", globalIndexUnit.getName());
            jsonObject.put("operation_state", globalIndexUnit.getOperation_state());
            sb.append(jsonObject.toJSONString()).append("\n");
        }

        /* 执行批量索引请求 */
        Request request = new Request("POST", EsConfiguration.head + "/_bulk");
        request.setEntity(new NStringEntity(sb.toString(), ContentType.APPLICATION_JSON));

        Response response = restClient.performRequest(request);
        System.out.println(response);
    }

    @Override
    public void deleteDocumentByPathName(String path, String name, String indexName) throws IOException {
        // The lookup copies each hit's _id into its Chunk, so the ids match whichever overload
        // wrote the documents; only as many documents as the select template's size returns are
        // deleted.
        deleteDocumentsByIds(selectDocumentsByPathName(path, name, indexName).stream().map(Chunk::getId).toList(), indexName);
    }

    @Override
    public void deleteDocumentsByIds(List<String> ids, String indexName) throws IOException {
        // One DELETE per id. A missing id answers 404, which the client throws as
        // ResponseException, ending the loop early. The id is URL-encoded, since ids from the first
        // indexDocuments overload hold spaces and the path's slashes.
        for (String id : ids) {
            // URLEncoder writes a space as "+", which a URL path keeps as a literal plus, so it is
            // turned into %20: "a b" becomes "a+b" and then "a%20b". Slashes become %2F.
            Request deleteRequest = new Request("DELETE", EsConfiguration.head + "/" + indexName + "/_doc/"
                    + URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20"));
            Response response = restClient.performRequest(deleteRequest);
            if (response.getStatusLine().getStatusCode() != 200) {
                System.out.println("Delete failed for document with ID: " + id);
            }
        }
    }

    @Override
    public Map<String, Chunk> textSearch(String question, String indexName, int topk) throws IOException {
        // The raw question and its analyzed form become two match clauses, and the analyzed clause
        // is weighted three times the raw one.
        String analyzedQuestion = CommonUtil.analyzeQuestion(question);

        Request request = new Request(
                "POST",
                String.format(EsConfiguration.head + "/%s/_search", indexName)
        );
        JSONObject questionMatch = new JSONObject();
        questionMatch.put("query", question);
        questionMatch.put("boost", 1);
        questionMatch.put("analyzer", "standard");
        JSONObject analyzedMatch = new JSONObject();
        analyzedMatch.put("query", analyzedQuestion);
        analyzedMatch.put("boost", 3);
        analyzedMatch.put("analyzer", "standard");
        // The pattern takes the raw match, the analyzed match and topk, in that order.
        String body = String.format(
                EsTemplate.searchTemplate,
                questionMatch.toJSONString(),
                analyzedMatch.toJSONString(),
                topk
        );
        request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));
        Response response = restClient.performRequest(request);

        String json = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = JSON.parseObject(json);

        // Keys are the hits' _ids. toMap makes no ordering promise, so the score order of the hits
        // is lost, and _id is not copied into the Chunks here.
        return jsonObject.getJSONObject("hits").getJSONArray("hits").toJavaList(JSONObject.class)
                .stream().collect(Collectors.toMap(
                        chunkJson -> chunkJson.getString("_id"),
                        chunkJson -> new Chunk(chunkJson.getJSONObject("_source"))
                ));
    }

    @Override
    public Map<String, Chunk> vectorSearch(float[] questionEmbedding, String indexName, int topk) throws IOException {
        Request request = new Request(
                "POST",
                String.format(EsConfiguration.head + "/%s/_search", indexName)
        );
        // Placeholders in order: embedding as a JSON array, topk, queryTopk, topk again.
        String body = String.format(
                EsTemplate.searchKnnTemplate,
                JSON.toJSONString(questionEmbedding),
                topk,
                Configuration.queryTopk,
                topk
        );
        request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));
        Response response = restClient.performRequest(request);

        String json = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = JSON.parseObject(json);

        // Same shape as textSearch's result: the map keeps no ranking, so a caller that needs
        // order must rank again.
        return jsonObject.getJSONObject("hits").getJSONArray("hits").toJavaList(JSONObject.class)
                .stream().collect(Collectors.toMap(
                        chunkJson -> chunkJson.getString("_id"),
                        chunkJson -> new Chunk(chunkJson.getJSONObject("_source"))
                ));
    }

    @Override
    public List<Object> selectDocument(Map<String, Object> conditions, String indexName, Class clazz) throws IOException {
        Request request = new Request(
                "GET",
                String.format(EsConfiguration.head + "/%s/_search", indexName)
        );

        // 构建查询条件
        List<Map<String, Map<String, Object>>> conditionList = new ArrayList<>();
        // Each entry becomes its own term clause; for example {path: "a"} gives
        // {"term":{"path":"a"}}, and an empty map gives "[]". A null value makes Map.of throw
        // NullPointerException.
        for (Map.Entry<String, Object> entry : conditions.entrySet()) {
            Map<String, Map<String, Object>> term = new HashMap<>();
            term.put("term", Map.of(entry.getKey(), entry.getValue()));
            conditionList.add(term);
        }

        String body = String.format(EsTemplate.selectTemplate, JSON.toJSONString(conditionList));
        request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));

        // 执行查询请求
        Response response = restClient.performRequest(request);
        String json = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = JSON.parseObject(json);

        List<JSONObject> hits = jsonObject.getJSONObject("hits").getJSONArray("hits").toJavaList(JSONObject.class);
        // fastjson converts each _source to clazz, so the list holds clazz instances typed as
        // Object; hit ids are not kept.
        return hits.stream().map(
                hit -> hit.getJSONObject("_source").toJavaObject(clazz)
        ).collect(Collectors.toList());
    }

    @Override
    public Chunk selectDocumentByChunk(String path, String name, int nodeId, int chunkId, String indexName) throws IOException {
        Request request = new Request(
                "GET",
                String.format(EsConfiguration.head + "/%s/_search", indexName)
        );

        // 构建查询条件
        List<Map<String, Map<String, Object>>> conditions = new ArrayList<>();
        // Four exact terms pick one chunk; the node and chunk ids are sent as JSON numbers.
        conditions.add(Map.of("term", Map.of("path", path)));
        conditions.add(Map.of("term", Map.of("name", name)));
        conditions.add(Map.of("term", Map.of("tree_node_id", nodeId)));
        conditions.add(Map.of("term", Map.of("chunk_id", chunkId)));

        String body = String.format(EsTemplate.selectTemplate, JSON.toJSONString(conditions));
        request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));

        // 执行查询请求
        Response response = restClient.performRequest(request);
        String json = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = JSON.parseObject(json);

        List<JSONObject> hits = jsonObject.getJSONObject("hits").getJSONArray("hits").toJavaList(JSONObject.class);
        // Only the first hit is used, and an empty result throws IndexOutOfBoundsException. Unlike
        // selectDocumentsByPathName, _id is not copied into the Chunk.
        return new Chunk(hits.get(0).getJSONObject("_source"));
    }

    @Override
    public List<Chunk> selectDocumentsByPathName(String path, String name, String indexName) throws IOException {
        Request request = new Request(
                "GET",
                String.format(EsConfiguration.head + "/%s/_search", indexName)
        );

        // 构建查询条件
        List<Map<String, Map<String, Object>>> conditions = new ArrayList<>();
        conditions.add(Map.of("term", Map.of("path", path)));
        conditions.add(Map.of("term", Map.of("name", name)));

        String body = String.format(EsTemplate.selectTemplate, JSON.toJSONString(conditions));
        request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));

        // 执行查询请求
        Response response = restClient.performRequest(request);
        String json = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = JSON.parseObject(json);

        List<JSONObject> hits = jsonObject.getJSONObject("hits").getJSONArray("hits").toJavaList(JSONObject.class);
        return hits.stream().map(
                hit -> {
                    Chunk chunk = new Chunk(hit.getJSONObject("_source"));
                    // Copying _id into the Chunk lets deleteDocumentByPathName delete exactly
                    // these documents.
                    chunk.setId(hit.getString("_id"));
                    return chunk;
                }
        ).toList();
    }

    @Override
    public List<Chunk> selectDocumentsByRuminateState(RuminateState ruminateState, int topk, String indexName) throws IOException {
        Request request = new Request(
                "GET",
                String.format(EsConfiguration.head + "/%s/_search", indexName)
        );

        // 构建查询条件
        List<Map<String, Map<String, Object>>> conditions = new ArrayList<>();
        // getValue supplies the stored form of the state for an exact term match.
        conditions.add(Map.of("term", Map.of("ruminate_state", ruminateState.getValue())));

        String body = String.format(EsTemplate.selectTemplate, JSON.toJSONString(conditions));
        request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));
        // The size parameter overrides the template's size.
        request.addParameter("size", String.valueOf(topk));

        // 执行查询请求
        Response response = restClient.performRequest(request);
        String json = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = JSON.parseObject(json);

        List<JSONObject> hits = jsonObject.getJSONObject("hits").getJSONArray("hits").toJavaList(JSONObject.class);
        return hits.stream().map(
                hit -> {
                    Chunk chunk = new Chunk(hit.getJSONObject("_source"));
                    chunk.setId(hit.getString("_id"));
                    return chunk;
                }
        ).toList();
    }

    @Override
    public Map<String, List<Float>> getSentenceByIds(List<String> ids, String indexName) throws IOException {
        Request request = new Request(
                "GET",
                String.format(EsConfiguration.head + "/%s/_mget", indexName)
        );
        // 将 ids 中的每个元素包裹在双引号中，并用逗号和空格分隔
        String idsList = ids.stream().map(id -> "\"" + id + "\"").collect(Collectors.joining(", "));
        // Ids are quoted without escaping; for example ["a", "b"] becomes "a", "b". So ids must
        // not hold quote or backslash characters, or the body is not valid JSON.
        String body = String.format(EsTemplate.getSentenceTemplate, idsList);
        request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));

        // 执行查询请求
        Response response = restClient.performRequest(request);
        String json = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = JSON.parseObject(json);

        // A NullPointerException, from a missing docs array or from a found document without
        // sentence_vector, makes the whole result null rather than partial, so callers must check
        // for null.
        try {
            return jsonObject
                    .getJSONArray("docs")
                    .toJavaList(JSONObject.class)
                    .stream()
                    // An id that is not found has no _source and is left out.
                    .filter(doc -> doc.getBooleanValue("found"))
                    .collect(
                            Collectors.toMap(
                                    doc -> doc.getString("_id"),
                                    doc -> doc.getJSONObject("_source")
                                            .getJSONArray("sentence_vector")
                                            .toJavaList(Float.class)
                            )
                    );
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns the operation_state of one document, or null when the request fails.
     */
    public String getOperationStateById(String id, String indexName) {
        // 构建端点
        String endpoint = "/" + indexName + "/_doc/" + id;

        // A missing document answers 404, which performRequest throws as ResponseException, a kind
        // of IOException; it reaches the catch below and also gives null.
        try {
            // 创建Request对象，指定GET方法和端点
            Request getRequest = new Request("GET", endpoint);

            // 执行请求
            Response response = restClient.performRequest(getRequest);

            // 检查响应状态码，确保请求成功
            if (response.getStatusLine().getStatusCode() != 200) {
                return null; // 请求失败，返回null
            }

            String json = EntityUtils.toString(response.getEntity());

            JSONObject jsonObject = JSON.parseObject(json);
            System.out.println(jsonObject);

            // A source without operation_state also gives null, the same value a failed request
            // gives.
            return jsonObject.getJSONObject("_source").getString("operation_state");

        } catch (IOException e) {
            e.printStackTrace();
            return null; // 发生异常，返回null
        }
    }

    /**
     * The lock is a document with id "lock" in the given index, removed by releaseLock. _create
     * answers 409 while the lock document exists, so a held lock, like any IO failure, is printed
     * and thrown here, while releaseLock rethrows them unchecked.
     */
    public void lock(String indexName) throws IOException {
        // The fixed id makes _create a test-and-set: only one caller can create the document. The
        // lock has no expiry and stays until releaseLock deletes it.
        String endpoint = "/" + indexName + "/_create/lock";

        Request putRequest = new Request("PUT", endpoint);

        // 构建请求体 JSON（空 JSON 对象）
        putRequest.setJsonEntity("{}");

        try {
            // 执行请求
            restClient.performRequest(putRequest);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void releaseLock(String indexName) {

        // Deleting through _doc removes the document whoever created it; releasing a lock that is
        // not held answers 404 and so throws.
        String endpoint = "/" + indexName + "/_doc/lock";

        Request deleteRequest = new Request("DELETE", endpoint);

        try {
            restClient.performRequest(deleteRequest);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * targetState is inserted into the JSON unescaped. refresh=true makes the new state visible to
     * the next search at once. A failed update is printed and thrown to the caller.
     */
    public void updateState(String id, String targetState, String indexName) throws IOException {
        // The id goes into the path without URL encoding, so it must already be path-safe, such as
        // a UUID.
        String endpoint = "/" + indexName + "/_update/" + id;
        try {
            Request updateRequest = new Request("POST", endpoint);

            String jsonEntity = "{\"doc\": {\"operation_state\": \"" + targetState + "\"}}";
            updateRequest.setJsonEntity(jsonEntity);
            updateRequest.addParameter("refresh", "true");

            Response response = restClient.performRequest(updateRequest);

            System.out.println("Status code: " + response.getStatusLine().getStatusCode());
            System.out.println("Response body: " + response.getEntity().toString());

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
