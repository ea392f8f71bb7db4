/*
 * Reads every regular file under a path, splits it into paragraphs that each carry a heading
 * depth, and writes the resulting Nodes to one jsonl_1 file per input file through
 * GenerateJson2.writeJson2. docx, pptx, pdf, py and java files keep their flat paragraph list.
 * Other types are first built into a document tree, whose node ids, levels and, for json, per-item
 * parameters become the Nodes. Every Node gets the file's parent directory as its path and the
 * file's largest level as max_level. A file that yields no Nodes produces no output file.
 */
package cn.alvevex.pre_process;

import cn.alvevex.config.Configuration;
import cn.alvevex.pre_process.utils_entity.DynamicDocumentTree;
import cn.alvevex.pre_process.utils_entity.LevelComponent;
import cn.alvevex.pre_process.utils_entity.LevelComponents;
import cn.alvevex.pre_process.utils_entity.Node;
import cn.alvevex.pre_process.utils_entity.OldNode;
import cn.alvevex.pre_process.utils_entity.PreProcessConstants;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Turns each document into a jsonl_1 file, one Node a line; GenerateJson2 takes it from there.
 */
public class GenerateJson1 {
    /**
     * GenerateJson2 merges these types and adds their root itself.
     */
    private static final Set<String> rootedByStage2 = Set.of("docx", "pdf", "pptx", "py", "java");
    /**
     * Group 1 is the run of # characters, and its length is the depth. A space is required after
     * the hashes, so "#tag" stays body text.
     */
    private static final Pattern mdHeading = Pattern.compile("(#{1,6}) (.*)");
    /**
     * Matches style ids such as Heading2 or "heading 2" regardless of case; the number is the
     * depth.
     */
    private static final Pattern headingStyle = Pattern.compile("(?i)heading\\s*(\\d+)");

    /**
     * Processes the whole configured input directory into the shared jsonl_1 directory.
     */
    public static void start() throws IOException {
        write(Configuration.inputDir, Configuration.outputDir + "/" + PreProcessConstants.json1Dir);
    }

    /**
     * Places each call's output under its own uuid folder, so calls with different uuids do not
     * write into the same directory.
     */
    public static void generate(String pathName, String uuid) throws IOException {
        write(pathName, Configuration.outputDir + "/" + uuid + "/" + PreProcessConstants.json1Dir);
    }

    // 读取单个文件或目录下的所有文件
    private static void write(String pathName, String outDir) throws IOException {
        Files.createDirectories(Path.of(outDir));
        List<Path> files;
        // Files.walk descends into subfolders and also accepts a single file, yielding just that
        // file. The list is collected before the stream closes.
        try (Stream<Path> walk = Files.walk(Path.of(pathName))) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        for (Path file : files) {
            List<Node> nodes = getNodes(file);
            if (!nodes.isEmpty()) {
                // The output name keeps the full input file name, extension included, so a.md and
                // a.txt do not collide.
                GenerateJson2.writeJson2(nodes, outDir + "/" + file.getFileName() + PreProcessConstants.json1Postfix);
            }
        }
    }

    /**
     * Paragraphs come back with their heading depth as level (0 for body), except json items,
     * which carry their level.
     */
    private static List<Node> getNodes(Path file) throws IOException {
        String name = file.getFileName().toString();
        // The extension match is case-sensitive, so "Report.DOCX" falls to readText as plain text.
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        List<LevelComponent> paragraphs = switch (extension) {
            case "docx" -> readDocx(file);
            case "pptx" -> readPptx(file);
            case "pdf" -> readPdf(file);
            case "json" -> readJson(file);
            default -> readText(file, extension.equals("md"));
        };
        // Taken from the raw depths before inversion; a file without headings gives 0.
        int maxLevel = paragraphs.stream().mapToInt(LevelComponent::getLevel).max().orElse(0);
        if (!extension.equals("json")) {
            // 标题深度转为层级：最浅的标题层级最高
            paragraphs.stream().filter(p -> p.getLevel() > 0).forEach(p -> p.setLevel(maxLevel - p.getLevel() + 1));
        }

        List<Node> nodes = new ArrayList<>();
        if (rootedByStage2.contains(extension)) {
            for (int i = 0; i < paragraphs.size(); i++) {
                // Ids are the paragraph positions in reading order.
                nodes.add(new Node(i, paragraphs.get(i).getLevel(), paragraphs.get(i).getContent(), name));
            }
        } else if (!paragraphs.isEmpty()) {
            // The components get the inverted levels and the same maxLevel, and the parse step
            // runs on them before the tree is built.
            LevelComponents components = LevelComponents.builder().levelComponentList(paragraphs).maxLevel(maxLevel).build();
            DynamicDocumentTree tree;
            if (extension.equals("json")) {
                components.parseJson();
                tree = DynamicDocumentTree.getTreeJson(name, components);
            } else {
                components.parse();
                tree = DynamicDocumentTree.getTree(name, components);
            }
            for (OldNode oldNode : tree.getTree()) {
                Node node = new Node(oldNode.getNodeId(), oldNode.getLevel(), oldNode.getContent(), name);
                // readJson stored each item's whole object as metaContent, and a non-empty one is
                // parsed back into the node's user parameters.
                if (extension.equals("json") && !oldNode.getMetaContent().isEmpty()) {
                    node.setUser_parameters(JSON.parseObject(oldNode.getMetaContent()));
                }
                nodes.add(node);
            }
        }
        for (Node node : nodes) {
            // Records the parent directory as the path; the file name is already in the node's
            // name.
            node.setPath(file.toFile().getParent());
            node.getReserved_parameters().put("max_level", maxLevel);
        }
        return nodes;
    }

    private static void add(List<LevelComponent> paragraphs, int level, String text) {
        // Blank text is dropped, so empty paragraphs, empty slide titles and pages without text
        // add nothing. Kept text is trimmed.
        if (!text.isBlank()) {
            paragraphs.add(LevelComponent.builder().level(level).content(text.trim()).build());
        }
    }

    private static List<LevelComponent> readDocx(Path file) throws IOException {
        List<LevelComponent> paragraphs = new ArrayList<>();
        try (InputStream is = Files.newInputStream(file); XWPFDocument document = new XWPFDocument(is)) {
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                // A paragraph with no style, or with a style not in heading form, is body text at
                // depth 0.
                Matcher heading = headingStyle.matcher(paragraph.getStyle() == null ? "" : paragraph.getStyle());
                add(paragraphs, heading.matches() ? Integer.parseInt(heading.group(1)) : 0, paragraph.getText());
            }
        }
        return paragraphs;
    }

    private static List<LevelComponent> readPptx(Path file) throws IOException {
        List<LevelComponent> paragraphs = new ArrayList<>();
        try (InputStream is = Files.newInputStream(file); XMLSlideShow slideShow = new XMLSlideShow(is)) {
            for (XSLFSlide slide : slideShow.getSlides()) {
                // Each slide title becomes a depth-1 heading with its other text shapes as body,
                // so slides become sibling sections. Title placeholders are skipped below so the
                // title is not repeated as body.
                add(paragraphs, 1, slide.getTitle() == null ? "" : slide.getTitle());
                for (XSLFShape shape : slide.getShapes()) {
                    if (shape instanceof XSLFTextShape textShape && textShape.getTextType() != Placeholder.TITLE
                            && textShape.getTextType() != Placeholder.CENTERED_TITLE) {
                        add(paragraphs, 0, textShape.getText());
                    }
                }
            }
        }
        return paragraphs;
    }

    private static List<LevelComponent> readPdf(Path file) throws IOException {
        List<LevelComponent> paragraphs = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(file.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Produces one paragraph per page; PDFTextStripper counts pages from 1, and all lines
            // of a page stay together.
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                add(paragraphs, 0, stripper.getText(document));
            }
        }
        return paragraphs;
    }

    // json 文件是对象数组，每个对象有 content，可选 level
    private static List<LevelComponent> readJson(Path file) throws IOException {
        List<LevelComponent> items = new ArrayList<>();
        for (JSONObject item : JSON.parseArray(Files.readString(file)).toJavaList(JSONObject.class)) {
            // A missing level reads as 0. Unlike add, this keeps items even when their content is
            // blank.
            items.add(LevelComponent.builder().level(item.getIntValue("level")).content(item.getString("content"))
                    .metaContent(item.toJSONString()).build());
        }
        return items;
    }

    // 按空行分段；md 中以 1 到 6 个 # 加空格开头的行是标题
    private static List<LevelComponent> readText(Path file, boolean markdown) throws IOException {
        List<LevelComponent> paragraphs = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        // \R splits on any line break, including \r\n.
        for (String line : Files.readString(file).split("\\R")) {
            Matcher heading = mdHeading.matcher(line);
            boolean isHeading = markdown && heading.matches();
            // A blank line or a heading closes the paragraph collected so far.
            if (line.isBlank() || isHeading) {
                add(paragraphs, 0, String.join("\n", lines));
                lines.clear();
            }
            if (isHeading) {
                add(paragraphs, heading.group(1).length(), heading.group(2));
            } else if (!line.isBlank()) {
                lines.add(line);
            }
        }
        // Flushes the last paragraph when the file does not end with a blank line.
        add(paragraphs, 0, String.join("\n", lines));
        return paragraphs;
    }
}
