/*
 * Runs GenerateJson1.generate on small docx, pptx, pdf, json, txt and md files built in a
 * temporary input folder, then checks the nodes it writes as JSONL. Every run uses the run name
 * run, so output lands under run/jsonl_1 in the output folder. Each input gets one file named
 * after it with a _jsonl_1.jsonl suffix, and MainTest.readNodes reads that file back. The tests
 * compare node contents, levels, tree ids, and the reserved and user parameter maps.
 */
package cn.alvevex.pre_process;

import cn.alvevex.config.Configuration;
import cn.alvevex.pre_process.utils_entity.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cn.alvevex.MainTest.readNodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GenerateJson1Test {
    @TempDir
    Path input;
    @TempDir
    Path output;

    /**
     * Configuration.outputDir is a static setting, so it is pointed at this test's fresh output
     * folder before every test.
     */
    @BeforeEach
    void useOutput() {
        Configuration.outputDir = output.toString();
    }

    private List<Node> generate(Path file) throws Exception {
        GenerateJson1.generate(file.toString(), "run");
        return readNodes(output.resolve("run/jsonl_1/" + file.getFileName() + "_jsonl_1.jsonl"));
    }

    private static List<String> contents(List<Node> nodes) {
        return nodes.stream().map(Node::getContent).toList();
    }

    private static List<Integer> levels(List<Node> nodes) {
        return nodes.stream().map(Node::getLevel).toList();
    }

    @Test
    void docxHeadingStylesBecomeLevelsWithoutARoot() throws Exception {
        Path file = input.resolve("a.docx");
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            document.createParagraph().createRun().setText("Title");
            document.getParagraphs().get(0).setStyle("Heading1");
            document.createParagraph().createRun().setText("Section");
            document.getParagraphs().get(1).setStyle("Heading2");
            document.createParagraph().createRun().setText("Body");
            // A paragraph that holds only a space is expected to produce no node.
            document.createParagraph().createRun().setText(" ");
            document.write(out);
        }
        List<Node> nodes = generate(file);
        assertEquals(List.of("Title", "Section", "Body"), contents(nodes));
        // Heading1 gets the top level, 2, which is also the max_level recorded on the first node;
        // Heading2 gets 1 and body text 0, and no empty root node comes first.
        assertEquals(List.of(2, 1, 0), levels(nodes));
        assertEquals(List.of(0, 1, 2), nodes.stream().map(Node::getTree_node_id).toList());
        assertEquals(2, nodes.get(0).getReserved_parameters().get("max_level"));
        // path holds the folder that contains the file, and name holds the bare file name.
        assertEquals(input.toString(), nodes.get(0).getPath());
        assertEquals("a.docx", nodes.get(0).getName());
    }

    @Test
    void pptxSlideTitlesAreHeadingsAndOtherShapesBody() throws Exception {
        Path file = input.resolve("b.pptx");
        try (XMLSlideShow slideShow = new XMLSlideShow(); OutputStream out = Files.newOutputStream(file)) {
            // In the title-and-content layout, placeholder 0 is the title and placeholder 1 is the
            // body.
            XSLFSlide slide = slideShow.createSlide(slideShow.getSlideMasters().get(0).getLayout(SlideLayout.TITLE_AND_CONTENT));
            slide.getPlaceholder(0).setText("Plan");
            slide.getPlaceholder(1).setText("Ship it");
            slideShow.write(out);
        }
        List<Node> nodes = generate(file);
        assertEquals(List.of("Plan", "Ship it"), contents(nodes));
        assertEquals(List.of(1, 0), levels(nodes));
    }

    @Test
    void pdfPagesAreBodyParagraphs() throws Exception {
        Path file = input.resolve("c.pdf");
        // Each of the two pages holds one line of Helvetica text, and each page is expected to
        // become its own level-0 node.
        try (PDDocument document = new PDDocument()) {
            for (String text : List.of("first page", "second page")) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    stream.newLineAtOffset(50, 700);
                    stream.showText(text);
                    stream.endText();
                }
            }
            document.save(file.toFile());
        }
        List<Node> nodes = generate(file);
        assertEquals(List.of("first page", "second page"), contents(nodes));
        assertEquals(List.of(0, 0), levels(nodes));
    }

    @Test
    void jsonItemsAreMergedUnderARootWithTheirObjectsAsUserParameters() throws Exception {
        Path file = input.resolve("d.json");
        Files.writeString(file, "[{\"content\":\"alpha\",\"level\":1,\"tag\":\"x\"},{\"content\":\"beta\",\"level\":0,\"tag\":\"y\"}]");
        List<Node> nodes = generate(file);
        // A root node with empty content and level 2 comes first. It is followed by a single
        // level-0 node that joins the content of both items with a newline, even though alpha was
        // given level 1.
        assertEquals(List.of("", "alpha\nbeta"), contents(nodes));
        assertEquals(List.of(2, 0), levels(nodes));
        // The tag values of the two items are gathered in item order into one list under the
        // merged node's user parameters.
        assertEquals(List.of("x", "y"), nodes.get(1).getUser_parameters().get("tag"));
    }

    @Test
    void textParagraphsArePackedUnderARoot() throws Exception {
        Path file = input.resolve("e.txt");
        Files.writeString(file, "one\n\ntwo\nthree\n");
        List<Node> nodes = generate(file);
        // The blank line between one and two is dropped, and all three lines go into one node
        // under an empty root; the root's reserved parameters hold level 1 and max_level 0.
        assertEquals(List.of("", "one\ntwo\nthree"), contents(nodes));
        assertEquals(Map.of("level", 1, "max_level", 0), nodes.get(0).getReserved_parameters());
    }

    @Test
    void aMissingPathThrowsAndAnEmptyFileWritesNothing() throws Exception {
        assertThrows(IOException.class, () -> GenerateJson1.generate(input.resolve("missing").toString(), "run"));
        Files.writeString(input.resolve("empty.md"), "\n\n");
        // The folder itself is passed here; at this point it holds only empty.md, whose two
        // newlines are expected to produce no output file.
        GenerateJson1.generate(input.toString(), "run");
        assertFalse(Files.exists(output.resolve("run/jsonl_1/empty.md_jsonl_1.jsonl")));
    }
}
