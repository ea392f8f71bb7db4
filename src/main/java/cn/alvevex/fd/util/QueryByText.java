/*
 * Sends a search for a question through the given REST client and turns each hit into a
 * ChunkScore. Each ChunkScore carries the hit's id and score, zeros for the other two scores, and
 * a Chunk built from the hit's stored source. The hits keep the order in which the search service
 * returned them.
 */
package cn.alvevex.fd.util;

import cn.alvevex.fd.data.Chunk;
import cn.alvevex.fd.data.ChunkScore;
import cn.alvevex.fd.interface_.es.EsConfiguration;
import cn.alvevex.fd.interface_.es.EsTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

/**
 * Text search that keeps the store's order and scores.
 */
public class QueryByText {
    private final RestClient restClient;

    public QueryByText(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * The same search as EsStoreInterface.textSearch, its hits highest score first.
     */
    public List<ChunkScore> textSearch(String question, String indexName, int topk) throws IOException {
        Request request = new Request("POST", String.format(EsConfiguration.head + "/%s/_search", indexName));
        // The template is filled with the raw question at boost 1, the question stripped of
        // question words and punctuation at boost 3, and the hit count, in that order.
        String body = String.format(EsTemplate.searchTemplate,
                matchClause(question, 1), matchClause(CommonUtil.analyzeQuestion(question), 3), topk);
        request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));
        String json = EntityUtils.toString(restClient.performRequest(request).getEntity());

        List<ChunkScore> result = new ArrayList<>();
        // Reads hits.hits of the response, and each hit's _source fills a Chunk by field name.
        for (JSONObject hit : JSON.parseObject(json).getJSONObject("hits").getJSONArray("hits").toJavaList(JSONObject.class)) {
            result.add(new ChunkScore(hit.getString("_id"), hit.getFloatValue("_score"), 0, 0, new Chunk(hit.getJSONObject("_source"))));
        }
        return result;
    }

    private static String matchClause(String query, int boost) {
        JSONObject clause = new JSONObject();
        clause.put("query", query);
        clause.put("boost", boost);
        // Setting the standard analyzer on each clause means the query text is analysed the same
        // way whatever analyzer the index field has.
        clause.put("analyzer", "standard");
        return clause.toJSONString();
    }
}
