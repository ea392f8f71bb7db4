/*
 * Loads the preparation settings once, when the class is first used. The static block reads
 * /prepare_config.yml from the classpath into a map and copies each entry into the public static
 * field of the same name. It then treats three of the paths as relative to the user's home
 * directory and marks the configured Python interpreter file as executable. Other code reads the
 * settings straight from these static fields.
 */
package cn.alvevex.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Configuration {
    public static String embeddingUrl;
    public static String chatUrl;
    public static String inputDir;
    public static String outputDir;
    public static String index;  // chunk的索引
    public static String pythonScriptPathGenerate;
    public static String pythonInterpreterPath;
    public static int minLength;
    public static int maxLength;
    public static int maxOverLap;

    static {
        try {
            InputStream is = Configuration.class.getResourceAsStream("/prepare_config.yml");
            Reader readerYml = new InputStreamReader(is);
            Yaml yaml = new Yaml();
            Map map = yaml.loadAs(readerYml,Map.class);
            readerYml.close();

            for (Field field : Configuration.class.getFields()) {
                field.setAccessible(true);
                String name = field.getName();
                // The field name is the lookup key, so a YAML key must match a field name exactly,
                // and renaming a field changes which entry it reads.
                field.set(null, map.get(name));
            }
        } catch (IllegalAccessException | IOException e) {
            e.printStackTrace();
        }

        // This runs after the YAML values are copied in, so the three paths are joined to the home
        // directory. For example, outputDir "out" becomes "/home/name/out" on Unix.
        String userHome = System.getProperty("user.home");
        outputDir = userHome + File.separatorChar + outputDir;
        pythonInterpreterPath = userHome + File.separatorChar + pythonInterpreterPath;
        pythonScriptPathGenerate = userHome + File.separatorChar + pythonScriptPathGenerate;

        File file = new File(pythonInterpreterPath);
        // setExecutable returns false when the permission cannot be changed; loading still
        // continues and only prints a message.
        boolean res = file.setExecutable(true);
        if (!res){
            System.out.println("set executable failed");
        }
    }
}
