import cn.alvevex.fd.FdClient;
import cn.alvevex.fd.data.Chunk;
import cn.alvevex.fd.interface_.Store;
import cn.alvevex.fd.result.FdResult;

import java.io.IOException;
import java.util.List;

/**
 * Example of the knowledge-base library: build a knowledge base from a folder, ask it a question,
 * then remove it. Arguments: [folder] [question].
 */
public class FdExample {
    public static void main(String[] args) throws IOException {
        String folder = args.length > 0 ? args[0] : "samples";
        String question = args.length > 1 ? args[1] : "咖啡馆每天几点开门？";
        String kb = "example";

        FdClient.createKB(kb);
        FdClient.importDocuments(kb, folder, FdClient.CHUNK_EMBEDDING | FdClient.SENTENCE_EMBEDDING);
        FdResult<List<Chunk>> answer = FdClient.query(kb, question);
        System.out.println("问题：" + question);
        for (Chunk chunk : answer.getData()) {
            System.out.println(chunk.getName() + " #" + chunk.getTree_node_id() + "：" + chunk.getContent());
        }
        FdClient.deleteKB(kb);
        Store.INSTANCE.storeInterface.close();
    }
}
