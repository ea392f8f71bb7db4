/*
 * Loads retrieval settings once, when the class is first used. The static block reads /config.yml
 * from the classpath, takes the nested "common" mapping and copies each of its entries into the
 * public static field whose name matches the key. A failure to read the file or to set a field
 * prints a stack trace instead of stopping class loading.
 */
package cn.alvevex.fd.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Configuration {
    public static String embeddingUrl;
    public static String storeInterface;
    public static String globalId;
    public static String contentIndex;  // chunk的索引
    public static String sentenceIndex;
    public static String globalIndex;
    public static int textTopk;
    public static int vectorTopk;
    public static int queryTopk;
    public static int threshold;
    public static String roundingContentFieldName;
    public static String snapShotFile;

    static {
        try {
            InputStream is = Configuration.class.getResourceAsStream("/config.yml");
            Reader readerYml = new InputStreamReader(is);
            Yaml yaml = new Yaml();
            Map map = yaml.loadAs(readerYml,Map.class);
            readerYml.close();

            // Only keys under the top-level "common" mapping are used, and other top-level
            // sections are ignored.
            Map properties = (Map) map.get("common");
            for (Field field : Configuration.class.getFields()) {
                field.setAccessible(true);
                String name = field.getName();
                field.set(null, properties.get(name));
            }

        } catch (IllegalAccessException | IOException e) {
            e.printStackTrace();
        }
    }
}
