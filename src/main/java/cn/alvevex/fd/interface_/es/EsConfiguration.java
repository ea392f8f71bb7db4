/*
 * Loads the Elasticsearch client settings once, when the class is first used, from the es.client
 * section of the classpath resource config.yml into public static fields that the store reads.
 */
package cn.alvevex.fd.interface_.es;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class EsConfiguration {
    public static String host;
    public static int port;
    public static String head;
    public static int timeout;
    public static int bulkSize;

    static {
        try {
            InputStream is = EsConfiguration.class.getResourceAsStream("/config.yml");
            Reader readerYml = new InputStreamReader(is);
            Yaml yaml = new Yaml();
            Map map = yaml.loadAs(readerYml, Map.class);
            readerYml.close();
            Map esMap = (Map) map.get("es");
            Map properties = (Map) esMap.get("client");

            // Each public field is set from the key of the same name under es.client, so a new
            // setting needs a field named like its key. For int fields, reflection unboxes the
            // Integer that YAML supplies.
            for (Field field : EsConfiguration.class.getFields()) {
                field.setAccessible(true);
                String name = field.getName();
                field.set(null, properties.get(name));
            }
        } catch (IllegalAccessException | IOException e) {
            e.printStackTrace();
        }
    }
}
