/*
 * Reads the first-stage JSON-lines files, one Node per line, and reshapes each file into a tree.
 * It then adds optional model-derived data and writes the result as JSON lines into a parallel
 * second-stage folder. For each file, doWork runs the steps in a fixed order: read and clean the
 * nodes, merge them, link parents and children through DocTree, split oversized nodes, ruminate,
 * then write. The merge and split steps run only for certain file extensions. A bit mask selects
 * which rumination steps run.
 */
package cn.alvevex.pre_process;

import cn.alvevex.config.Configuration;
import cn.alvevex.pre_process.utils_entity.DocTree;
import cn.alvevex.pre_process.utils_entity.Node;
import cn.alvevex.pre_process.utils_entity.PreProcessConstants;
import cn.alvevex.util.RuminateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class GenerateJson2 {
    /**
     * The values are single bits, so they can be combined: 0b101 (5) runs chunk embedding and
     * self-asking, and 0 runs none.
     */
    public static final int CHUNK_EMBEDDING = 0b01;
    public static final int SENTENCE_EMBEDDING = 0b10;
    public static final int SELF_ASKING = 0b100;
    public static final int SUMMARIZING = 0b1000;
    public static final int CHUNK_SUMMARIZING = 0b10000;

    public static void main(String[] args) {
        // Passing 0 runs the pipeline with every rumination step turned off.
        GenerateJson2 stage2 = new GenerateJson2();
        stage2.start(0);
    }

    public List<File> start(Integer ruminationType) {
        // Creates the output folder and then processes every file under the shared first-stage
        // folder.
        String dirPath = Configuration.outputDir + "/" + PreProcessConstants.json1Dir;
        String newDirPath = Configuration.outputDir + "/" + PreProcessConstants.json2Dir;
        File file = new File(newDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return generate(dirPath , ruminationType);
    }

    public List<File> start(Integer ruminationType ,String uuid) {
        // Same as the one-argument start, but both folders sit under a per-request subfolder named
        // by uuid.
        String baseDir = Configuration.outputDir + "/" + uuid;
        String dirPath = baseDir + "/" + PreProcessConstants.json1Dir;
        String newDirPath = baseDir + "/" + PreProcessConstants.json2Dir;
        File file = new File(newDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return generate(dirPath , ruminationType);
    }

    public List<File> generate(String dirPath , Integer ruminationType){
        List<File> json2Files = new ArrayList<>();
        List<String> filePaths;
        try {
            // A missing input folder comes out here as an IOException and is rethrown unchecked,
            // so no file is processed.
            filePaths = getAllFilePaths(dirPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (String filename : filePaths) {
            json2Files.add(doWork(filename , ruminationType));
        }
        return json2Files;
    }

    public File doWork(String filename , Integer ruminationType) {
        // Merging must happen before DocTree.getTree, because getTree uses node ids as list
        // indexes and mergeNodes renumbers ids to match positions.
        List<Node> nodes = getNodes(filename);
        List<Node> mergeNodes = mergeNodes(nodes);

        // 把传入的内容构建成树
        DocTree tree = DocTree.getTree(mergeNodes);

        // Splitting comes after tree building, so the pieces of a node keep the parent and child
        // links it had.
        List<Node> splitNodes = splitNodes(tree.getTree());

        ruminate(splitNodes , ruminationType);

        // replaceAll reads json1Dir as a regular expression and replaces every place it occurs in
        // the path, not only the folder name.
        String  outfilename  =  filename.replaceAll(PreProcessConstants.json1Dir,PreProcessConstants.json2Dir);
        writeJson2(splitNodes,outfilename);

        return new File(outfilename);
    }

    public void ruminate(List<Node> splitNodes , Integer ruminationType) {
        // In each per-node loop the index starts at 1, so the root at index 0 gets no vector or
        // questions.
        if ((ruminationType & CHUNK_EMBEDDING) != 0) {
            for (int i = 1; i < splitNodes.size(); ++i) {
                Node node = splitNodes.get(i);
                node.setVector(RuminateUtil.getEmbedding(node.getContent()));
            }
        }
        if ((ruminationType & SENTENCE_EMBEDDING) != 0) {
            for (int i = 1; i < splitNodes.size(); ++i) {
                Node node = splitNodes.get(i);
                node.setSentence_vector(RuminateUtil.getSentenceEmbedding(node.getContent()));
            }
        }
        if ((ruminationType & SELF_ASKING) != 0) {
            for (int i = 1; i < splitNodes.size(); ++i) {
                Node node = splitNodes.get(i);
                node.setQuestions(RuminateUtil.generateQuestions(node.getContent()));
            }
        }
        // 自底向上总结
        if ((ruminationType & SUMMARIZING) != 0) {
            // The root's level is the top. Levels run upward from the leaves at level 0, so child
            // summaries exist before their parents use them.
            Integer maxLevel = splitNodes.get(0).getLevel();
            // Levels run from 0 up to and including the root's level, so the root is summarized
            // last, after all of its descendants.
            for (int i = 0; i <= maxLevel; ++i) {
                int finalI = i;
                List<Node> levelI = splitNodes.stream().filter(chunk -> chunk.getLevel() == finalI).toList();
                for (Node chunk :  levelI) {
                    // 没有孩子结点直接取本段内容
                    if (chunk.getChild_ids().isEmpty()){
                        chunk.setSummary(RuminateUtil.getSummary(chunk.getContent()));
                    } else{
                        // Children are found by matching tree_node_id, which still finds them
                        // after splitting has shifted list positions; an id with no match becomes
                        // a null entry.
                        List<Node> children = chunk.getChild_ids().stream().map(id -> splitNodes.stream().filter(node -> node.getTree_node_id().equals(id)).findFirst().orElse(null)).toList();
                        chunk.setSummary(RuminateUtil.generateAbstract(chunk,children));
                    }
                }
            }
        }

        // 自底向上总结
        if ((ruminationType & CHUNK_SUMMARIZING) != 0) {
            // This pass stops below the root's level, so the root gets no summary here.
            Integer maxLevel = splitNodes.get(0).getLevel();
            for (int i = 0; i < maxLevel; ++i) {
                int finalI = i;
                List<Node> levelI = splitNodes.stream().filter(chunk -> chunk.getLevel() == finalI).toList();
                for (Node chunk :  levelI) {
                    // 没有孩子结点直接取本段内容
                    if (chunk.getChild_ids().isEmpty()){
                        chunk.setSummary(RuminateUtil.getSummary(chunk.getContent()));
                    } else{
                        // Here a child id is used directly as a list index into splitNodes.
                        List<Node> children = chunk.getChild_ids().stream().map(id -> splitNodes.get(id)).toList();
                        chunk.setSummary(RuminateUtil.generateAbstract(chunk,children));
                    }
                }
            }
        }
    }

    static void writeJson2(List<Node> splitNodes , String filename) {
        // Clears fastjson's SortField bit in the global default features, which affects every
        // later serialization in the process, not just this one.
        JSON.DEFAULT_GENERATE_FEATURE &= ~SerializerFeature.SortField.getMask();
        // The true flag builds a field-based serializer configuration.
        SerializeConfig config = new SerializeConfig(true);
        System.out.println(filename);
        // The parent folder and the file are created ahead of time, because the writer below
        // cannot create missing folders.
        if(!Files.exists(Path.of(filename))){
            try {
                File folder = Path.of(filename).getParent().toFile();
                if(!folder.exists()) {
                    folder.mkdirs();
                }
                Files.createFile(Path.of(filename));
            }catch (IOException e){
                e.printStackTrace();
                // If the file cannot be created, nothing is written and the caller gets the error.
                throw new RuntimeException(e);
            }
        }
        // With no open options given, newBufferedWriter truncates an existing file, so running
        // again replaces the old output rather than appending to it.
        try (BufferedWriter writer = Files.newBufferedWriter(Path.of(filename) , StandardCharsets.UTF_8)){
            for (Node node : splitNodes) {
                try {
                    // write to JSON
                    writer.write(JSON.toJSONString(node,config));
                    writer.newLine();
                    // Flushing after each line means that if a later node fails, the lines already
                    // written stay in the file.
                    writer.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    //获取所有节点
    private List<Node> getNodes(String filename ){
        List<Node> nodes = new ArrayList<>();
        //读取文件
        try (BufferedReader reader = Files.newBufferedReader(Path.of(filename))) {
            String line;
            // read line by line
            while ((line = reader.readLine()) != null) {
                // Each line must hold one Node object. An IOException is thrown to the caller.
                Node node = JSON.parseObject(line, Node.class);
                // The node is added before its content is cleaned; that is fine because the same
                // object is changed in place below.
                nodes.add(node);
                // One fixed character sequence is swapped for another and a second one is removed;
                // a node with null content throws here.
                String res = node.getContent().replace("\uD83C\uDF1F", "\u2B50");
                res = res.replace("\uD83D\uDC4D","");
                node.setContent(res);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return nodes;
    }

    private List<Node> splitNodes(List<Node> nodes) {
        String[] parts = nodes.get(0).getName().split("\\.");
        // The extension is the text after the last dot: "a.v2.pdf" gives "pdf", while a name with
        // no dot gives "" and falls to the default case.
        String fileExtension = parts.length > 1 ? parts[parts.length - 1] : "";
        FDRepository fdRepository=new FDRepository();
        // Only the listed document and source types are split; "json" and every other extension
        // return the list unchanged.
        switch (fileExtension) {
            case "docx":
            case "pdf":
            case "pptx":
            case "py":
            case "java":
                nodes = fdRepository.splitNodes(nodes);
                break;
            case "json":
            default:
        }
        return nodes;
    }

    private List<Node> mergeNodes(List<Node> nodes) {
        String[] parts = nodes.get(0).getName().split("\\.");
        String fileExtension = parts.length > 1 ? parts[parts.length - 1] : "";
        FDRepository fdRepository=new FDRepository();
        // The merge step uses the same extension rule as splitNodes, so a file type is either
        // merged and split or left as it is.
        switch (fileExtension) {
            case "docx":
            case "pdf":
            case "pptx":
            case "py":
            case "java":
                nodes = fdRepository.mergeNodes(nodes);
                break;
            case "json":
            default:
        }
        return nodes;
    }

    private List<String> getAllFilePaths(String dirPath) throws IOException {
        List<String> filePaths = new ArrayList<>();
        Path startPath = Paths.get(dirPath);

        if (!Files.exists(startPath)) {
            throw new IOException("The directory at path '" + dirPath + "' does not exist.");
        }

        try (Stream<Path> walk = Files.walk(startPath)) {
            // The walk goes into subfolders, and only regular files are kept, so folders do not
            // become inputs.
            walk.filter(Files::isRegularFile)
                    .forEach(filePath -> filePaths.add(filePath.toString()));
        }

        return filePaths;
    }
}
