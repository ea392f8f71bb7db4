/*
 * Manages knowledge bases in a document store, where each base is three indices named by adding
 * Configuration's content, sentence and global suffixes to its name. Importing and adding run two
 * pre-processing stages that produce JSONL chunk files. handleBulk merges chunk groups, each chunk
 * is stamped with its rumination state, and the chunks are written to the content and sentence
 * indices, plus one global entry per document keyed by a name-based UUID of "path_name". That
 * global entry holds an operation state, such as "no_operation", "updating", "ruminating" or
 * "applying". Delete, update and ruminate read it first and change it under the store's lock on
 * the global index, so they back off with -7 instead of working on a busy document. Queries merge
 * text and vector hits, rerank them by sentence vectors, and show a group's head chunk in place of
 * its pieces.
 */
package cn.alvevex.fd;

import cn.alvevex.fd.config.Configuration;
import cn.alvevex.fd.config.Constants;
import cn.alvevex.fd.data.Chunk;
import cn.alvevex.fd.data.ChunkScore;
import cn.alvevex.fd.data.GlobalIndexUnit;
import cn.alvevex.fd.data.GlobalInfo;
import cn.alvevex.fd.data.RuminateState;
import cn.alvevex.fd.data.TextResult;
import cn.alvevex.embed.OnlineEmbed;
import cn.alvevex.fd.interface_.Store;
import cn.alvevex.fd.interface_.es.EsConfiguration;
import cn.alvevex.fd.result.FdResult;
import cn.alvevex.fd.util.CommonUtil;
import cn.alvevex.fd.util.NewRerank;
import cn.alvevex.fd.util.QueryByText;
import cn.alvevex.fd.util.RerankUtil;
import cn.alvevex.pre_process.GenerateJson1;
import cn.alvevex.pre_process.GenerateJson2;
import cn.alvevex.pre_process.utils_entity.Node;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * All members are static and share no mutable fields beyond the two helpers built at class load,
 * so every cross-call state, such as document operation states, lives in the store's global index.
 */
public class FdClient {
    /**
     * The rumination flags are single bits that callers OR together; for example CHUNK_EMBEDDING |
     * SUMMARIZING is 0x0005 and asks for chunk vectors and summaries. These are this class's own
     * values, translated by stage2Flags for import and by ruminate for later runs.
     */
    public static final int CHUNK_EMBEDDING = 0x0001;
    public static final int SENTENCE_EMBEDDING = 0x0002;
    public static final int SUMMARIZING = 0x0004;
    public static final int CHUNK_SUMMARIZING = 0x0008;
    public static final int SELF_ASKING = 0x0010;
    /**
     * In the code shown, CHUNK_SELF_ASKING is read only by getRuminateState, where it sets the
     * sixth state slot; stage2Flags and ruminate do not act on it.
     */
    public static final int CHUNK_SELF_ASKING = 0x0020;
    /**
     * One embedder instance is shared by query and queryByTextVectorBleu for turning a question
     * into a vector.
     */
    final static OnlineEmbed onlineEmbed = new OnlineEmbed();
    /**
     * Set once by the static initializer from the store's REST client and used by the three
     * queryByText variants.
     */
    public static QueryByText queryText;

    static {

        // The initializer runs once, when FdClient is first used, in this order: the directories
        // under the user's home, then unpacking interpreter files, then building queryText.
        String user_home = System.getProperty("user.home");
        File user_home_dir = new File(user_home, ".fd");
        File cache_dir = new File(user_home_dir, ".tmp");
        File program_dir = new File(user_home_dir, ".program");
        // mkdir creates only one level, so the parent ".fd" must be made before ".tmp" and
        // ".program" inside it.
        if (!user_home_dir.exists()) {
            user_home_dir.mkdir();
        }
        if (!cache_dir.exists()) {
            cache_dir.mkdir();
        }
        if (!program_dir.exists()) {
            program_dir.mkdir();
        }
        // 程序目录为空时从资源中释放解释器文件
        if (program_dir.listFiles().length == 0) {
            System.out.println("创建解释器中...");
            // 获取文件列表
            try (InputStream is = FdClient.class.getResourceAsStream("/script.json")) {
                StringWriter writer = new StringWriter();
                IOUtils.copy(is, writer);
                List<String> files = JSON.parseArray(writer.toString()).toJavaList(String.class);
                for (String file : files) {
                    // 构建源文件路径
                    String sourceFile = "/" + file;
                    System.out.println(sourceFile);
                    // 构建目标文件路径
                    File targetFile = new File(program_dir, file);
                    // Parent folders are created so that an entry with sub-folders in its path can
                    // be written.
                    if (!targetFile.getParentFile().exists()) {
                        // 创建父文件夹
                        targetFile.getParentFile().mkdirs();
                    }

                    // 读取资源中的文件
                    try (InputStream s = FdClient.class.getResourceAsStream(sourceFile);
                         FileOutputStream out = new FileOutputStream(targetFile)) {
                        IOUtils.copy(s, out);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                System.out.println("创建解释器完成！");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This runs even when unpacking failed, because that IOException is caught and printed
        // above.
        queryText = new QueryByText(Store.INSTANCE.storeInterface.getRestClient());
    }

    /**
     * Fields written to the content index. sentence_vector is not among them, so the same chunk
     * list is indexed twice: once with these fields and once with sentenceFields into the sentence
     * index.
     */
    private static final Set<String> contentFields = Set.of(
            "name", "path", "tree_node_id", "parent_id", "child_ids", "chunk_id", "ruminate_state", "content", "summary", "questions", "origin_content", "vector", "reserved_parameters", "user_parameters"
    );

    private static final Set<String> sentenceFields = Set.of("sentence_vector");


    //创建知识库
    public static FdResult createKB(String KBName) {
        // The three indices are created in order content, sentence, global. If a later one fails,
        // -1 is returned with the exception message, and nothing here removes the ones already
        // created.
        try {
            Store.INSTANCE.storeInterface.createIndex(KBName + Configuration.contentIndex);
            Store.INSTANCE.storeInterface.createIndex(KBName + Configuration.sentenceIndex);
            Store.INSTANCE.storeInterface.createIndex(KBName + Configuration.globalIndex);
            System.out.println("创建知识库成功！");
            return new FdResult<>(0, "", null);
        } catch (IOException e) {
            System.out.println("创建知识库失败! ");
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }

    //删除知识库
    public static FdResult deleteKB(String KBName) {
        // Any exception, not only IOException, gives -1, and the message is left empty, unlike
        // createKB.
        try {
            Store.INSTANCE.storeInterface.deleteIndex(KBName + Configuration.contentIndex);
            Store.INSTANCE.storeInterface.deleteIndex(KBName + Configuration.sentenceIndex);
            Store.INSTANCE.storeInterface.deleteIndex(KBName + Configuration.globalIndex);
            System.out.println("删除知识库成功！");
            return new FdResult<>(0, "", null);
        } catch (Exception e) {
            e.printStackTrace();
            return new FdResult<>(-1, "", null);
        }

    }

    //通过路径名导入文档
    public static FdResult importDocuments(String KBName, String pathName, int rumination) {
        // Returns 0 when the whole import went through and -1 with the message when
        // importDocumentsAction throws an IOException.
        try {
            System.out.println("准备导入！");
            System.out.println("开始导入！");
            importDocumentsAction(KBName, pathName, rumination);
            System.out.println("导入执行完了！");
            return new FdResult<>(0, "", null);
        } catch (IOException e) {
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }

    /**
     * Each file returned by stage 2 is treated as one document: its chunks are indexed in batches,
     * and its buffered chunk at index 0 supplies the path and name for one global entry. Global
     * entries for all files are written together at the end.
     */
    private static void importDocumentsAction(String KBName, String pathName, int rumination) throws IOException {
        // The run id links stage 1's output to stage 2's input. Its high 64 bits are the current
        // milliseconds times 10000 and its low bits are 0; for example, 1000 ms gives a high part
        // of 10000000.
        UUID uuid = new UUID(System.currentTimeMillis() * 10000, 0);
        GenerateJson1.generate(pathName, uuid.toString());
        GenerateJson2 generateJson2 = new GenerateJson2();
        // stage2Flags lets stage 2 do the requested work during import. getRuminateState records
        // the same bits as done or not-done slots, so a later ruminate call selects only work that
        // was not done.
        List<File> jsonl2s = generateJson2.start(stage2Flags(rumination), uuid.toString());
        List<String> ruminateState = getRuminateState(rumination);
        List<GlobalIndexUnit> globalIndexUnitList = new ArrayList<>();
        IOException failure = null;
        for (File file : jsonl2s) {
            List<Chunk> list = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                int i = 0;
                while ((line = br.readLine()) != null) {
                    // A batch is flushed only after at least bulkSize lines and only when the last
                    // buffered chunk has chunk_id -1, so a head chunk 0 and its following pieces
                    // are never split across batches. Example with bulkSize 3 and ids -1,0,1,-1,…:
                    // after three lines the last id is 1, so there is no flush; after the fourth
                    // line it is -1, so four chunks are flushed.
                    if (i >= EsConfiguration.bulkSize && list.get(list.size() - 1).getChunk_id() == -1) {
                        // handleBulk must run before indexing so that the merged sentence vector
                        // and origin_content are what gets stored.
                        handleBulk(list);
                        for (Chunk chunk : list) {
                            chunk.setRuminate_state(ruminateState);
                        }
                        Store.INSTANCE.storeInterface.indexDocuments(list, contentFields, KBName + Configuration.contentIndex);
                        Store.INSTANCE.storeInterface.indexDocuments(list, sentenceFields, KBName + Configuration.sentenceIndex);
                        // Clearing the list and resetting i starts the count for the next batch.
                        // The current line is parsed only after this check, so it opens the new
                        // batch.
                        list.clear();
                        i = 0;
                    }
                    Chunk chunk = JSON.parseObject(line, Chunk.class);
                    list.add(chunk);
                    i++;
                }

                try {
                    // chunk0 is the first chunk left after the last flush, not necessarily the
                    // file's first line, and its path and name stand for the whole file. An empty
                    // list throws here, the exception is caught below, and that file gets no
                    // global entry.
                    Chunk chunk0 = list.get(0);
                    GlobalIndexUnit globalIndexUnit = new GlobalIndexUnit();
                    globalIndexUnit.setPath(chunk0.getPath());
                    globalIndexUnit.setName(chunk0.getName());
                    // "no_operation" is the idle state that deleteDocumentAction and ruminateLoop
                    // need before they mark a document busy.
                    globalIndexUnit.setOperation_state("no_operation");
                    String joinString = String.format("%s_%s", globalIndexUnit.getPath(), globalIndexUnit.getName());
                    // The global id is a name-based UUID of "path_name", for example "/docs_a.txt"
                    // for path "/docs" and name "a.txt". The same path and name always give the
                    // same id. That is how deleteDocumentAction and ruminateLoop find a document's
                    // operation state. The bytes come from the platform default charset.
                    String id = UUID.nameUUIDFromBytes(joinString.getBytes()).toString();
                    globalIndexUnit.setId(id);
                    globalIndexUnitList.add(globalIndexUnit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //索引剩下的文档
                handleBulk(list);
                for (Chunk chunk : list) {
                    chunk.setRuminate_state(ruminateState);
                }
                Store.INSTANCE.storeInterface.indexDocuments(list, contentFields, KBName + Configuration.contentIndex);
                Store.INSTANCE.storeInterface.indexDocuments(list, sentenceFields, KBName + Configuration.sentenceIndex);

                System.out.println("导入没出问题！");
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("导入出问题了！");
                failure = e;
            }
        }
        // Global entries for every file are written in one call, after all files. A failed file
        // is then thrown, so the import does not report success.
        Store.INSTANCE.storeInterface.indexGlobalDocuments(globalIndexUnitList, KBName + Configuration.globalIndex);
        if (failure != null) {
            throw failure;
        }
    }

    //加chunk
    public static FdResult addChunks(String KBName, List<Chunk> chunks) {
        // Chunks go only to the content index, as given: there is no handleBulk, no sentence-index
        // write and no rumination state set here. The global entry comes from the first chunk. An
        // empty list throws IndexOutOfBoundsException, which is not caught here and so leaves this
        // method.
        try {
            System.out.println("准备导入！");
            System.out.println("开始导入！");

            Store.INSTANCE.storeInterface.indexDocuments(chunks, contentFields, KBName + Configuration.contentIndex);

            Chunk chunk0 = chunks.get(0);
            GlobalIndexUnit globalIndexUnit = new GlobalIndexUnit();
            globalIndexUnit.setPath(chunk0.getPath());
            globalIndexUnit.setName(chunk0.getName());
            globalIndexUnit.setOperation_state("no_operation");
            String joinString = String.format("%s_%s", globalIndexUnit.getPath(), globalIndexUnit.getName());
            String id = UUID.nameUUIDFromBytes(joinString.getBytes()).toString();
            globalIndexUnit.setId(id);
            List<GlobalIndexUnit> globalIndexUnitList = new ArrayList<>();
            globalIndexUnitList.add(globalIndexUnit);
            Store.INSTANCE.storeInterface.indexGlobalDocuments(globalIndexUnitList, KBName + Configuration.globalIndex);
            System.out.println("导入执行完了！");
            return new FdResult<>(0, "", null);
        } catch (IOException e) {
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }

    //新加文档
    public static FdResult addDocument(String KBName, String sourceFileName, String targetFileName, int rumination) {
        // The source file is what gets parsed, and the target name is the path and name stored for
        // it. Returns 0 or, on IOException, -1 with the message.
        try {
            System.out.println("准备新增！");
            System.out.println("开始新增！");
            addDocumentAction(KBName, sourceFileName, targetFileName, rumination);
            System.out.println("新增执行完了！");
            return new FdResult<>(0, "", null);
        } catch (IOException e) {
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }

    /**
     * Works like importDocumentsAction, but every chunk's path and name are overwritten from
     * targetFileName, so all generated files become one document with a single global entry.
     * Example: "/kb/docs/a.txt" gives path "/kb/docs", name "a.txt" and an id built from
     * "/kb/docs_a.txt".
     */
    private static void addDocumentAction(String KBName, String sourceFileName, String targetFileName, int rumination) throws IOException {
        UUID uuid = new UUID(System.currentTimeMillis() * 10000, 0);
        GenerateJson1.generate(sourceFileName, uuid.toString());
        GenerateJson2 generateJson2 = new GenerateJson2();
        // The path and name must be derived exactly as in deleteDocumentAction so the global ids
        // match. A target with no parent gives a null path, which String.format writes as "null"
        // in both places.
        String path = new File(targetFileName).getParent();
        String name = new File(targetFileName).getName();
        List<File> jsonl2s = generateJson2.start(stage2Flags(rumination), uuid.toString());
        List<String> ruminateState = getRuminateState(rumination);
        IOException failure = null;
        for (File file : jsonl2s) {
            List<Chunk> list = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                int i = 0;
                while ((line = br.readLine()) != null) {
                    // Same flush rule as in importDocumentsAction: a group of chunk 0 and its
                    // positive-id pieces stays in one batch.
                    if (i >= EsConfiguration.bulkSize && list.get(list.size() - 1).getChunk_id() == -1) {
                        handleBulk(list);
                        for (Chunk chunk : list) {
                            // The overwrite happens after handleBulk, which reads only chunk ids,
                            // vectors and content.
                            chunk.setPath(path);
                            chunk.setName(name);
                            chunk.setRuminate_state(ruminateState);
                        }
                        Store.INSTANCE.storeInterface.indexDocuments(list, contentFields, KBName + Configuration.contentIndex);
                        Store.INSTANCE.storeInterface.indexDocuments(list, sentenceFields, KBName + Configuration.sentenceIndex);
                        list.clear();
                        i = 0;
                    }
                    Chunk chunk = JSON.parseObject(line, Chunk.class);
                    list.add(chunk);
                    i++;
                }
                //索引剩下的文档
                handleBulk(list);
                for (Chunk chunk : list) {
                    chunk.setPath(path);
                    chunk.setName(name);
                    chunk.setRuminate_state(ruminateState);
                }
                Store.INSTANCE.storeInterface.indexDocuments(list, contentFields, KBName + Configuration.contentIndex);
                Store.INSTANCE.storeInterface.indexDocuments(list, sentenceFields, KBName + Configuration.sentenceIndex);

                System.out.println("导入没出问题！");
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("导入出问题了！");
                failure = e;
            }
        }
        // The global entry is written even when reading one of the generated files failed; the
        // failure is thrown after it.
        GlobalIndexUnit globalIndexUnit = new GlobalIndexUnit();
        globalIndexUnit.setPath(path);
        globalIndexUnit.setName(name);
        globalIndexUnit.setOperation_state("no_operation");
        String joinString = String.format("%s_%s", globalIndexUnit.getPath(), globalIndexUnit.getName());
        String id = UUID.nameUUIDFromBytes(joinString.getBytes()).toString();
        globalIndexUnit.setId(id);
        List<GlobalIndexUnit> globalIndexUnitList = new ArrayList<>();
        globalIndexUnitList.add(globalIndexUnit);
        Store.INSTANCE.storeInterface.indexGlobalDocuments(globalIndexUnitList, KBName + Configuration.globalIndex);
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Merges each group: a chunk with chunk_id 0 and the chunks right after it with chunk_id > 0,
     * up to the first id that is not positive. Example with ids 0,1,2,-1 and sentence vectors of
     * lengths 3, 2 and 4: the head gets one 9-float vector in that order, pieces 1 and 2 get empty
     * arrays, and -1 ends the group. The method changes chunks in the list and returns nothing.
     */
    protected static void handleBulk(List<Chunk> list) {
        for (int i = 0; i < list.size(); i++) {
            Chunk chunk = list.get(i);
            if (chunk.getChunk_id() == 0) {
                // When the head has no sentence vector, the pieces' vectors are left as they are;
                // origin_content is still built below.
                if (chunk.getSentence_vector() != null) {
                    int vecLength = chunk.getSentence_vector().length;
                    List<float[]> vecList = new ArrayList<>();
                    vecList.add(chunk.getSentence_vector());
                    for (int index = i + 1; index < list.size(); index++) {
                        if (list.get(index).getChunk_id() > 0) {
                            Chunk current = list.get(index);
                            // Inside a group, every piece must have a non-null sentence vector,
                            // because its length is read without a check.
                            vecLength += current.getSentence_vector().length;
                            vecList.add(current.getSentence_vector());
                            // After this, the group's sentence vectors are held only on the head,
                            // and each piece carries an empty array.
                            current.setSentence_vector(new float[]{});
                        } else {
                            break;
                        }
                    }
                    // destPos advances by each part's length, so for lengths 3, 2 and 4 the parts
                    // start at 0, 3 and 5.
                    float[] sentenceVector = new float[vecLength];
                    int destPos = 0;
                    for (float[] value : vecList) {
                        System.arraycopy(value, 0, sentenceVector, destPos, value.length);
                        destPos += value.length;
                    }
                    chunk.setSentence_vector(sentenceVector);
                }


                // The builder starts with the head's own content; each piece's content is then
                // given to CommonUtil.mergeTwoOverlapString in list order, with
                // Constants.maxOverlap.
                StringBuilder builder = new StringBuilder(chunk.getContent());

                for (int index = i + 1; index < list.size(); index++) {
                    if (list.get(index).getChunk_id() > 0) {
                        Chunk current = list.get(index);
                        CommonUtil.mergeTwoOverlapString(builder, current.getContent(), Constants.maxOverlap);
                    } else {
                        break;
                    }
                }
                // query shows origin_content in place of content when a chunk 0 is returned.
                chunk.setOrigin_content(builder.toString());
            }
        }
    }

    //通过文件路径删除文档
    public static FdResult deleteDocument(String KBName, String targetFileName) {
        // Passes on the code from deleteDocumentAction: 0 when deleted, -7 when the document was
        // busy or was handed to a running rumination. An IOException gives -1.
        try {
            System.out.println("准备删除！");
            System.out.println("开始删除！");
            var res = deleteDocumentAction(KBName, targetFileName);
            System.out.println("删除没出问题完成了！");
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }

    /**
     * The document's chunks are looked up by path and name before any state changes. The global
     * state is read without the lock, and the lock is held only around each state write.
     */
    private static FdResult deleteDocumentAction(String KBName, String targetFileName) throws IOException {
        File file = new File(targetFileName);
        String path = file.getParent();
        String name = file.getName();
        List<Chunk> chunks = Store.INSTANCE.storeInterface.selectDocumentsByPathName(path, name, KBName + Configuration.contentIndex);
        List<String> ids = chunks.stream().map(Chunk::getId).toList();
        String joinString = String.format("%s_%s", path, name);
        String id = UUID.nameUUIDFromBytes(joinString.getBytes()).toString();
        String operationState = Store.INSTANCE.storeInterface.getOperationStateById(id, KBName + Configuration.globalIndex);
        // "updating" or "applying" means another delete or update is under way for this document,
        // so -7 is returned at once with nothing changed.
        if (operationState.equals("updating") || operationState.equals("applying")) {
            return new FdResult<>(-7, "", null);
        } else {
            Store.INSTANCE.storeInterface.lock(KBName + Configuration.globalIndex);
            // A "ruminating" document is not deleted here. It is marked "applying" and -7 is
            // returned. ruminateLoop sees "applying" on its next document and stops. Any state
            // other than "no_operation" or "ruminating" also ends with -7, with nothing changed.
            try {
                if (operationState.equals("no_operation")) {
                    // "updating" makes a concurrent delete and ruminateLoop back off with -7 while
                    // the chunks are being removed.
                    Store.INSTANCE.storeInterface.updateState(id, "updating", KBName + Configuration.globalIndex);
                } else if (operationState.equals("ruminating")) {
                    Store.INSTANCE.storeInterface.updateState(id, "applying", KBName + Configuration.globalIndex);
                }
            } finally {
                Store.INSTANCE.storeInterface.releaseLock(KBName + Configuration.globalIndex);
            }

            if (operationState.equals("no_operation")) {
                try {
                    // Content chunks are deleted first; on failure the state is restored (see the
                    // comment below) and the exception is passed up.
                    Store.INSTANCE.storeInterface.deleteDocumentsByIds(ids, KBName + Configuration.contentIndex);
                } catch (IOException e) {
                    // 删除失败时恢复状态，文档可以再次删除
                    updateStateLocked(KBName, id, "no_operation");
                    throw e;
                }
                try {
                    // A failure when deleting from the sentence index is only printed; the delete
                    // still goes on and reports 0.
                    Store.INSTANCE.storeInterface.deleteDocumentsByIds(ids, KBName + Configuration.sentenceIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Store.INSTANCE.storeInterface.lock(KBName + Configuration.globalIndex);
                try {
                    // Removing the global entry is the last step, so no reset from "updating" is
                    // needed.
                    Store.INSTANCE.storeInterface.deleteDocumentsByIds(List.of(id), KBName + Configuration.globalIndex);
                } finally {
                    Store.INSTANCE.storeInterface.releaseLock(KBName + Configuration.globalIndex);
                }
                return new FdResult<>(0, "", null);
            }
            return new FdResult<>(-7, "", null);
        }
    }

    //通过文件路径删除整篇文章，然后再重新增加整篇文章
    public static FdResult updateDocument(String kbName, String sourceFileName, String targetFileName, int rumination) {
        // Delete runs first, and the add runs only when the delete returned 0; a busy or
        // handed-off document (-7) is left unchanged. If the add then throws, the old content is
        // already deleted and -1 is returned.
        try {
            System.out.println("准备更新！");
            System.out.println("开始更新！");
            var res = deleteDocumentAction(kbName, targetFileName);
            if (res.getCode() == 0) {
                addDocumentAction(kbName, sourceFileName, targetFileName, rumination);
                System.out.println("更新没出问题完成了！");
                return new FdResult<>(0, "", null);
            }
            return new FdResult<>(-7, "", null);
        } catch (IOException e) {
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }

    }

    //通过问题搜索
    public static FdResult<List<Chunk>> query(String KBName, String question) {
        // The question is embedded before the try block, so only IOExceptions from the search
        // steps are turned into -1.
        System.out.println(question);
        float[] questionEmbedding = onlineEmbed.getEmbed(question);
        // An empty array is taken as a failed embedding, and the same question is embedded again
        // until a non-empty vector comes back.
        while (questionEmbedding.length == 0){
            questionEmbedding = onlineEmbed.getEmbed(question);
        }
        try {
            String contentIndexName = KBName + Configuration.contentIndex;
            String sentenceIndexName = KBName + Configuration.sentenceIndex;
            long time0 = System.currentTimeMillis();
            Map<String, Chunk> textResult = Store.INSTANCE.storeInterface.textSearch(question, contentIndexName, Configuration.textTopk);
            long time1 = System.currentTimeMillis();
            Map<String, Chunk> vectorResult = Store.INSTANCE.storeInterface.vectorSearch(questionEmbedding, contentIndexName, Configuration.vectorTopk);
            // Vector hits whose tree_node_id is 0 are dropped; text hits are not filtered this
            // way.
            vectorResult.values().removeIf(chunk -> chunk.tree_node_id == 0);
            long time2 = System.currentTimeMillis();
            Map<String, Chunk> mergedChunks = new HashMap<>();
            Map<String, List<Float>> scores = new HashMap<>();
            mergedChunks.putAll(textResult);
            // Vector results are put after the text results, so for an id found by both, the
            // vector search's chunk object is kept.
            mergedChunks.putAll(vectorResult);
            List<String> idList = mergedChunks.keySet().stream().toList();
            long time3 = System.currentTimeMillis();
            // Sentence vectors are fetched 10 ids at a time. For example, 23 ids give ceil(2.3) =
            // 3 batches: 0–9, 10–19 and 20–22.
            int numOfArrays = (int) Math.ceil(idList.size() / 10.0);
            Map<String, List<Float>> sentenceByIds = null;
            for (int i = 0; i < numOfArrays; i++) {
                List<String> ids = idList.subList(i * 10, Math.min((i + 1) * 10, idList.size()));
                sentenceByIds = Store.INSTANCE.storeInterface.getSentenceByIds(ids, sentenceIndexName);
                if (sentenceByIds != null) {
                    // Scores from every batch collect in the one scores map that is handed to
                    // RerankUtil.
                    RerankUtil.getBatchScore(sentenceByIds, questionEmbedding, scores);
                }
            }
            long time4 = System.currentTimeMillis();
            List<Chunk> mergedChunkList = new ArrayList<>(mergedChunks.values());
            List<Chunk> rerankChunks;
            // sentenceByIds holds only the last batch's result, so that batch alone decides
            // between reranking and the plain merged list. With no ids it stays null, and the
            // merged list, which is then empty, is returned.
            if (sentenceByIds != null) {
                rerankChunks = new RerankUtil(scores, mergedChunks, Constants.ThresholdPercent, Constants.EntropyScoreWeight,
                        Constants.BestSentenceScoreWeight).getRerankChunks();
            }else{
                rerankChunks = mergedChunkList;
            }
            // A hit with chunk_id > 0 is replaced by its group's chunk 0, fetched by path, name
            // and tree_node_id. A chunk 0 hit shows its origin_content. Other chunks and null
            // entries are returned as they are.
            for (int i = 0; i < rerankChunks.size(); i++) {
                Chunk chunk = rerankChunks.get(i);
                if (chunk != null && chunk.getChunk_id() > 0) {
                    Chunk originChunk = Store.INSTANCE.storeInterface.selectDocumentByChunk(chunk.getPath(), chunk.getName(), chunk.getTree_node_id(), 0, contentIndexName);
                    rerankChunks.set(i, originChunk);
                } else if (chunk != null && chunk.getChunk_id() == 0) {
                    if (chunk.getOrigin_content() != null) {
                        chunk.setContent(chunk.getOrigin_content());
                    }
                }
            }
            long time5 = System.currentTimeMillis();
            // Per-phase timings are printed: text search, vector search, merge, sentence scoring
            // and, in the last figure, rerank together with the chunk-0 lookups.
            System.out.printf("text: %d ms; vector %d ms; merge %d ms; sentence %d ms; rerank %d ms\n",
                (time1 - time0), (time2 - time1), (time3 - time2), (time4 - time3), (time5 - time4));
            return new FdResult<>(0, "", rerankChunks);
            } catch(IOException e){
                e.printStackTrace();
                return new FdResult<>(-1, e.getMessage(), null);
            }
        }

        /**
         * Each set bit runs one ruminateLoop step, and each step's result replaces res. The caller
         * therefore sees the last step's result, and a -7 from an earlier step does not stop later
         * ones. An IOException ends all remaining steps with -1. If no step runs, the result is 0.
         */
        public static FdResult ruminate(String KBName,int rumination){
            try{
                System.out.println("开始反刍");
                FdResult res = null;
                // Steps run in a fixed order: chunk embedding, sentence embedding, self asking,
                // summarizing, then chunk summarizing, whatever order the caller's bits are in.
                // Each FdClient bit is passed on as the matching GenerateJson2 flag.
                if((rumination&CHUNK_EMBEDDING)>0){
                    res = ruminateLoop(KBName,GenerateJson2.CHUNK_EMBEDDING);
                }
                if((rumination&SENTENCE_EMBEDDING)>0){
                    res = ruminateLoop(KBName,GenerateJson2.SENTENCE_EMBEDDING);
                }
                if((rumination&SELF_ASKING)>0){
                    res = ruminateLoop(KBName,GenerateJson2.SELF_ASKING);
                }
                if((rumination&SUMMARIZING)>0){
                    res = ruminateLoop(KBName,GenerateJson2.SUMMARIZING);
                }
                if((rumination&CHUNK_SUMMARIZING)>0){
                    res = ruminateLoop(KBName,GenerateJson2.CHUNK_SUMMARIZING);
                }
                if(res!=null){
                    return res;
                }
                return new FdResult<>(0, "", null);
            }catch(IOException e){
                e.printStackTrace();
                return new FdResult<>(-1, e.getMessage(), null);
            }
        }

        /**
         * Each chunk that matches select in ruminate_state and has tree_node_id 0 stands for one
         * document. That whole document, found by path and name, is processed and written back,
         * and its global state is set to "ruminating" around the work. Returns 0 when every
         * selected document was handled, -1 for an unknown flag, and -7 when a document is busy.
         */
        private static FdResult ruminateLoop(String KBName,int ruminateState) throws IOException {
            String select = "";
            // Only the first matching bit picks select; ruminate passes one flag per call.
            if((ruminateState & GenerateJson2.CHUNK_EMBEDDING)>0){
                select = "not_chunk_embedded";
                //代表对chunk进行向量化
            }else if((ruminateState & GenerateJson2.SENTENCE_EMBEDDING)>0){
                select = "not_sentence_embedded";
                //代表对sentence进行向量化
            }else if((ruminateState & GenerateJson2.SELF_ASKING)>0){
                select = "not_self_asked";
                //代表对chunk进行自我提问
            }else if((ruminateState & GenerateJson2.SUMMARIZING)>0){
                select = "not_summarized";
                //代表对chunk进行摘要
            }else if((ruminateState & GenerateJson2.CHUNK_SUMMARIZING)>0){
                select = "not_chunk_summarized";
                //代表对整体进行摘要
            }
            // A flag with none of the five bits set does nothing and returns -1.
            if(select.isEmpty()){
                return new FdResult<>(-1,"",null);
            }
            Map<String, Object> conditions = Map.of("ruminate_state", select, "tree_node_id", 0);
            List<Object> chunkObjects =Store.INSTANCE.storeInterface.selectDocument(conditions,KBName+Configuration.contentIndex,Chunk.class);

            List<Chunk> chunks  = chunkObjects.stream().map(c -> (Chunk) c).toList();
            System.out.println("反刍数量:"+chunks.size());
            String id = null;
            // index always points at the next document in chunks and is used for the look-ahead
            // after each one is handled.
            int index = 1;
            for (Chunk chunk : chunks){
                String path = chunk.getPath();
                String name = chunk.getName();
                String joinString = String.format("%s_%s", path, name);
                id = UUID.nameUUIDFromBytes(joinString.getBytes()).toString();
                String fatherOperationState = Store.INSTANCE.storeInterface.getOperationStateById(id,KBName+Configuration.globalIndex);
                // Any busy state ends the whole loop with -7. Documents already handled keep their
                // results; the rest wait for a later call.
                if (fatherOperationState.equals("updating") || fatherOperationState.equals("applying")||fatherOperationState.equals("ruminating")) {
                    return new FdResult<>(-7, "", null);
                } else {
                    Store.INSTANCE.storeInterface.lock(KBName+Configuration.globalIndex);
                    // A state that is not busy and not "no_operation" is not marked "ruminating".
                    // The document is still processed and is reset to "no_operation" at the end,
                    // also when the processing fails.
                    try {
                        if (fatherOperationState.equals("no_operation")) {
                            Store.INSTANCE.storeInterface.updateState(id, "ruminating",KBName+Configuration.globalIndex);
                        }
                    } finally {
                        Store.INSTANCE.storeInterface.releaseLock(KBName+Configuration.globalIndex);
                    }
                    try {
                        var tmpChunks = Store.INSTANCE.storeInterface.selectDocumentsByPathName(chunk.getPath(), chunk.getName(), KBName+Configuration.contentIndex);
                        List<Node> tmpNodes = new ArrayList<>();
                        for (Chunk tc : tmpChunks){
                            // Each chunk becomes a Node that carries the content index name, path,
                            // name, tree links, chunk id, content, parameters and both vectors.
                            // The other slots are filled with empty strings and a new empty list.
                            Node node = new Node(KBName+Configuration.contentIndex,tc.getPath(), tc.getName(), "", tc.getTree_node_id(),tc.getParent_id(),
                                    Arrays.stream(tc.getChild_ids()).boxed().collect(Collectors.toList()),tc.getChunk_id(), tc.getContent(),
                                    tc.getUser_parameters(), tc.getReserved_parameters(),"", tc.getVector(),
                                    tc.getSentence_vector(),new ArrayList<>(),"");
                            tmpNodes.add(node);
                        }
                        //反刍
                        System.out.println("开始反刍！");
                        GenerateJson2 generateJson2 = new GenerateJson2();
                        // generateJson2.ruminate writes its results into the given Node objects,
                        // which are read back below.
                        generateJson2.ruminate(tmpNodes,ruminateState);

                        // Results are copied back by position, so generateJson2.ruminate must leave
                        // tmpNodes the same size and order as tmpChunks. The state slot numbers 0 to 4
                        // must match the order getRuminateState builds.
                        for (int i = 0;i<tmpChunks.size();i++){
                            switch (select){
                                case "not_chunk_embedded":
                                    tmpChunks.get(i).setVector(tmpNodes.get(i).getVector());
                                    List<String> newState =tmpChunks.get(i).getRuminate_state();
                                    newState.set(0,"chunk_embedded");
                                    tmpChunks.get(i).setRuminate_state(newState);
                                    break;
                                case "not_sentence_embedded":
                                    tmpChunks.get(i).setSentence_vector(tmpNodes.get(i).getSentence_vector());
                                    newState =tmpChunks.get(i).getRuminate_state();
                                    newState.set(1,"sentence_embedded");
                                    tmpChunks.get(i).setRuminate_state(newState);
                                    break;
                                case "not_self_asked":
                                    tmpChunks.get(i).setQuestions(tmpNodes.get(i).getQuestions());
                                    newState =tmpChunks.get(i).getRuminate_state();
                                    newState.set(4,"self_asked");
                                    tmpChunks.get(i).setRuminate_state(newState);
                                    break;
                                case "not_summarized":
                                    tmpChunks.get(i).setSummary(tmpNodes.get(i).getSummary());
                                    newState =tmpChunks.get(i).getRuminate_state();
                                    newState.set(2,"summarized");
                                    tmpChunks.get(i).setRuminate_state(newState);
                                    break;
                                case "not_chunk_summarized":
                                    // Summarizing and chunk summarizing both write the summary
                                    // field. ruminate runs summarizing first, so when both are
                                    // requested, the chunk summary is the one that stays.
                                    tmpChunks.get(i).setSummary(tmpNodes.get(i).getSummary());
                                    newState =tmpChunks.get(i).getRuminate_state();
                                    newState.set(3,"chunk_summarized");
                                    tmpChunks.get(i).setRuminate_state(newState);
                                    break;
                            }
                        }
                        // ruminate_state is one of contentFields, so every case stores the new
                        // state in the content index. Only sentence embedding also writes the
                        // sentence index, because sentence_vector is stored only there.
                        switch (select){
                            case "not_chunk_embedded":
                            case "not_self_asked":
                            case "not_summarized":
                            case "not_chunk_summarized":
                                Store.INSTANCE.storeInterface.indexDocuments(tmpChunks,contentFields,KBName+Configuration.contentIndex);
                                break;
                            case "not_sentence_embedded":
                                Store.INSTANCE.storeInterface.indexDocuments(tmpChunks,contentFields,KBName+Configuration.contentIndex);
                                Store.INSTANCE.storeInterface.indexDocuments(tmpChunks,sentenceFields,KBName+Configuration.sentenceIndex);
                                break;
                        }
                    } finally {
                        updateStateLocked(KBName, id, "no_operation");
                    }
                }
                // Before the next document is started, its state is checked, and only "applying"
                // stops the loop here, with a message. This lets deleteDocumentAction's handoff
                // pause the run; other busy states are caught at the top of the next iteration.
                if(index < chunks.size()){
                    String nextPath = chunks.get(index).getPath();
                    String nextName = chunks.get(index).getName();
                    String nextJoinString = String.format("%s_%s", nextPath, nextName);
                    String nextId = UUID.nameUUIDFromBytes(nextJoinString.getBytes()).toString();
                    String nextFatherOperationState = Store.INSTANCE.storeInterface.getOperationStateById(nextId,KBName+Configuration.globalIndex);
                    if(nextFatherOperationState.equals("applying")){
                        return new FdResult<>(-7, "有文档需要更新,暂停反刍", null);
                    }
                    index++;
                }
            }
            return new FdResult<>(0, "反刍正常结束", null);
        }

    public static FdResult<GlobalInfo> getKBInfo(String KBName){
        try{
            // Reads the global index entry whose tag equals Configuration.globalId and returns the
            // first match. When nothing matches, get(0) throws, the exception is caught, and -1 is
            // returned.
            List<Object> tmp = Store.INSTANCE.storeInterface.selectDocument(Map.of("tag",Configuration.globalId), KBName + Configuration.globalIndex, GlobalInfo.class);
            GlobalInfo globalInfo = (GlobalInfo)tmp.get(0) ;
            return new FdResult<>(0,"",globalInfo);
        }catch (Exception e){
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }


    public enum RuminateType {
        VECTOR("vector"),
        SENTENCE_VECTOR("sentence_vector");

        private final String value;

        RuminateType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum GlobalState {
        IDLE("idle"),
        UPLOADING("uploading"),
        MODIFYING("modifying"),
        RUMINATING("ruminating");

        private final String value;

        GlobalState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // 加锁更新文档状态，更新失败时也释放锁
    private static void updateStateLocked(String KBName, String id, String state) throws IOException {
        // Used for the rollback in deleteDocumentAction and for the final reset in ruminateLoop,
        // so that each single state write is made while the global index lock is held.
        Store.INSTANCE.storeInterface.lock(KBName + Configuration.globalIndex);
        try {
            Store.INSTANCE.storeInterface.updateState(id, state, KBName + Configuration.globalIndex);
        } finally {
            Store.INSTANCE.storeInterface.releaseLock(KBName + Configuration.globalIndex);
        }
    }

    // FdClient 的标志转为 GenerateJson2 的标志
    private static int stage2Flags(int rumination) {
        // The embedding bits are copied at this class's values (0x0001 and 0x0002); summarizing,
        // chunk summarizing and self asking are mapped to GenerateJson2's constants;
        // CHUNK_SELF_ASKING is dropped. Example: 0x0006 keeps 0x0002 and adds
        // GenerateJson2.SUMMARIZING.
        return (rumination & (CHUNK_EMBEDDING | SENTENCE_EMBEDDING))
                | ((rumination & SUMMARIZING) > 0 ? GenerateJson2.SUMMARIZING : 0)
                | ((rumination & CHUNK_SUMMARIZING) > 0 ? GenerateJson2.CHUNK_SUMMARIZING : 0)
                | ((rumination & SELF_ASKING) > 0 ? GenerateJson2.SELF_ASKING : 0);
    }

    /**
     * Builds a new six-slot list in fixed order: chunk embedding, sentence embedding, summarizing,
     * chunk summarizing, self asking, chunk self asking. Each slot holds the done or not-done
     * value. Example: 0x0005 gives done for slots 0 and 2 and not done for the rest. ruminateLoop
     * updates slots 0 to 4 by these positions.
     */
    protected static List<String> getRuminateState(int rumination) {
        List<String> ruminateState = new ArrayList<>();
        if ((rumination & CHUNK_EMBEDDING) > 0) {
            ruminateState.add(RuminateState.CHUNK_EMBEDDED.getValue());
        } else {
            ruminateState.add(RuminateState.NOT_CHUNK_EMBEDDED.getValue());
        }
        if ((rumination & SENTENCE_EMBEDDING) > 0) {
            ruminateState.add(RuminateState.SENTENCE_EMBEDDED.getValue());
        } else {
            ruminateState.add(RuminateState.NOT_SENTENCE_EMBEDDED.getValue());
        }
        if ((rumination & SUMMARIZING) > 0) {
            ruminateState.add(RuminateState.SUMMARIZED.getValue());
        } else {
            ruminateState.add(RuminateState.NOT_SUMMARIZED.getValue());
        }
        if ((rumination & CHUNK_SUMMARIZING) > 0) {
            ruminateState.add(RuminateState.CHUNK_SUMMARIZED.getValue());
        } else {
            ruminateState.add(RuminateState.NOT_CHUNK_SUMMARIZED.getValue());
        }
        if ((rumination & SELF_ASKING) > 0) {
            ruminateState.add(RuminateState.SELF_ASKED.getValue());
        } else {
            ruminateState.add(RuminateState.NOT_SELF_ASKED.getValue());
        }
        if ((rumination & CHUNK_SELF_ASKING) > 0) {
            ruminateState.add(RuminateState.CHUNK_SELF_ASKED.getValue());
        } else {
            ruminateState.add(RuminateState.NOT_CHUNK_SELF_ASKED.getValue());
        }
        return ruminateState;
    }

    public static FdResult<List<Chunk>> queryByText(String KBName, String question) {
        try {
            // Text search only, with 80 results from queryText; the chunks are returned in the
            // order textSearch gives, without reranking.
            List<ChunkScore> chunkResult = queryText.textSearch(question, KBName + Configuration.contentIndex, 80);
            TextResult result = new TextResult(question, null, null, null, chunkResult);
            List<Chunk> rerankChunks = result.textResult.stream().map(chunkScore -> chunkScore.chunk).collect(Collectors.toList());

            return new FdResult<>(0, "", rerankChunks);
        } catch (Exception e) {
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }

    public static FdResult<List<Chunk>> queryByTextBleu(String KBName, String question) {
        try {
            List<ChunkScore> chunkResult = queryText.textSearch(question, KBName + Configuration.contentIndex, 80);
            TextResult result = new TextResult(question, null, null, null, chunkResult);
            NewRerank rerank = new NewRerank();
            // After bleuRerank(result, 1, 4) runs, the order is read back from result.textResult,
            // so whatever the rerank leaves in that list is what gets returned.
            rerank.bleuRerank(result, 1, 4);
            List<Chunk> rerankChunks = result.textResult.stream().map(chunkScore -> chunkScore.chunk).collect(Collectors.toList());
            return new FdResult<>(0, "", rerankChunks);
        } catch (Exception e) {
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }

    public static FdResult<List<Chunk>> queryByTextSentenceBleu(String KBName, String question) {
        try {
            List<ChunkScore> chunkResult = queryText.textSearch(question, KBName + Configuration.contentIndex, 80);
            TextResult result = new TextResult(question, null, null, null, chunkResult);
            NewRerank rerank = new NewRerank();
            // Same as queryByTextBleu, except that the rerank is bleuSentenceRerank with the
            // arguments 1, 4 and 3; the order is again read back from result.textResult.
            rerank.bleuSentenceRerank(result, 1, 4, 3);
            List<Chunk> rerankChunks = result.textResult.stream().map(chunkScore -> chunkScore.chunk).collect(Collectors.toList());
            return new FdResult<>(0, "", rerankChunks);
        } catch (Exception e) {
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }

    public static FdResult<List<Chunk>> queryByTextVectorBleu(String KBName, String question) {
        try {
            // Combines 30 text hits with 50 vector hits. Unlike query, there is no tree_node_id
            // filter and no chunk-0 substitution.
            List<ChunkScore> chunkResult = queryText.textSearch(question, KBName + Configuration.contentIndex, 30);
            Map<String, Chunk> textResultMaps = new HashMap<>();
            chunkResult.forEach(chunkScore -> textResultMaps.put(chunkScore.get_id(), chunkScore.getChunk()));
            float[] questionEmbedding = onlineEmbed.getEmbed(question);
            while (questionEmbedding.length == 0){
                questionEmbedding = onlineEmbed.getEmbed(question);
            }
            Map<String, Chunk> vecResultMaps = Store.INSTANCE.storeInterface.vectorSearch(questionEmbedding, KBName + Configuration.contentIndex, 50);
            Map<String, Chunk> resultMaps = new HashMap<>();
            resultMaps.putAll(vecResultMaps);
            // Text results are put last, so for an id found by both searches, the text search's
            // chunk object is kept.
            resultMaps.putAll(textResultMaps);
            List<Chunk> resultList = new ArrayList<>();
            for (Map.Entry<String, Chunk> entry : resultMaps.entrySet()) {
                // Each chunk gets its map key as its id, so the ChunkScore built next carries the
                // same id.
                entry.getValue().setId(entry.getKey());
                resultList.add(entry.getValue());
            }

            // Every candidate starts with all three scores at 0, so only bleuSentenceRerank
            // decides the final order.
            List<ChunkScore> scoreResult = resultList.stream().map(chunk -> new ChunkScore(chunk.getId(), 0.0F, 0.0F, 0.0F, chunk))
                    .collect(Collectors.toList());
            TextResult result = new TextResult(question, null, null, null, scoreResult);
            NewRerank rerank = new NewRerank();
            rerank.bleuSentenceRerank(result, 1, 4);
            List<Chunk> rerankChunks = result.textResult.stream().map(chunkScore -> chunkScore.chunk).collect(Collectors.toList());
            return new FdResult<>(0, "", rerankChunks);
        } catch (Exception e) {
            e.printStackTrace();
            return new FdResult<>(-1, e.getMessage(), null);
        }
    }
}
