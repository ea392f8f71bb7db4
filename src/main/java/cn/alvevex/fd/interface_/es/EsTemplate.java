/*
 * Loads the Elasticsearch index mappings and request body patterns from classpath resources under
 * /es once, when the class is first used, and keeps them as constants for the store.
 */
package cn.alvevex.fd.interface_.es;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class EsTemplate {
    public static final String contentMappings = readFile("/es/content_mappings.json");
    public static final String sentenceMappings = readFile("/es/sentence_mappings.json");
    public static final String globalMappings = readFile("/es/global_mappings.json");
    /**
     * This text and the next three are used as String.format patterns, so a literal percent sign
     * in them must be written as %%.
     */
    public static final String searchTemplate = readFile("/es/search_template.txt");
    public static final String searchKnnTemplate = readFile("/es/search_knn_template.txt");
    public static final String selectTemplate = readFile("/es/select_template.txt");
    public static final String getSentenceTemplate = readFile("/es/get_sentence_by_ids.txt");

    private static String readFile(String path) {
        // A missing resource makes getResourceAsStream return null and InputStreamReader throw
        // NullPointerException, which the IOException catch does not take, so class initialization
        // fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(EsStoreInterface.class.getResourceAsStream(path), StandardCharsets.UTF_8))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined again with newlines and the result is trimmed, so the file's
                // own line endings and outer whitespace do not reach the request body.
                content.append(line).append("\n");
            }
            return content.toString().trim();
        } catch (IOException e) {
            throw new RuntimeException("Failed to read file from resources", e);
        }
    }
}
