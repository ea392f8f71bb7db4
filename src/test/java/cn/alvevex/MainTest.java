/*
 * Runs the whole preprocessing entry point on a temporary markdown file and a temporary Java file,
 * then checks the jsonl_2 output for each. Each output must start with a root that has parent -1
 * and empty content, list every other node among its parent's children, and have the exact
 * contents and parent ids expected. The configured input and output directories are swapped for
 * the temporary ones and restored in a finally block, so later tests see the original settings.
 */
package cn.alvevex;

import cn.alvevex.config.Configuration;
import cn.alvevex.pre_process.utils_entity.Node;

import com.alibaba.fastjson.JSON;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MainTest {

    public static List<Node> readNodes(Path file) throws Exception {
        // Each output line holds one JSON-encoded Node.
        return Files.readAllLines(file).stream().map(line -> JSON.parseObject(line, Node.class)).toList();
    }

    @Test
    void mainWritesTreesWithARootFirstAndEachNodesParent(@TempDir Path input, @TempDir Path output) throws Exception {
        Files.writeString(input.resolve("guide.md"), "# 指南\n简介段落\n\n## 安装\n\n安装步骤\n");
        Files.writeString(input.resolve("Hello.java"), "class Hello {\n}\n\nclass World {\n}\n");
        String inputDir = Configuration.inputDir;
        String outputDir = Configuration.outputDir;
        Configuration.inputDir = input.toString();
        Configuration.outputDir = output.toString();
        try {
            Main.main(new String[0]);
        } finally {
            Configuration.inputDir = inputDir;
            Configuration.outputDir = outputDir;
        }

        List<Node> md = readNodes(output.resolve("jsonl_2/guide.md_jsonl_2.jsonl"));
        List<Node> java = readNodes(output.resolve("jsonl_2/Hello.java_jsonl_2.jsonl"));
        for (List<Node> nodes : List.of(md, java)) {
            assertEquals(-1, nodes.get(0).getParent_id());
            assertEquals("", nodes.get(0).getContent());
            for (Node node : nodes.subList(1, nodes.size())) {
                // Looks the parent up by list position, which works only while tree node ids equal
                // positions.
                assertTrue(nodes.get(node.getParent_id()).getChild_ids().contains(node.getTree_node_id()));
            }
        }
        assertEquals(List.of("", "指南", "简介段落", "安装", "安装步骤"), md.stream().map(Node::getContent).toList());
        // 安装 sits under 指南 at index 1, and each body paragraph sits under the heading before it.
        assertEquals(List.of(-1, 0, 1, 1, 3), md.stream().map(Node::getParent_id).toList());
        assertEquals(List.of(-1, 0), java.stream().map(Node::getParent_id).toList());
        // The two classes, separated by a blank line in the source, come back as a single node
        // whose text has the blank line removed.
        assertEquals("class Hello {\n}\nclass World {\n}", java.get(1).getContent());
    }
}
