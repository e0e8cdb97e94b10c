/*
 * Checks that the batch embedding service sends a file's chunks in calls of the model's batch
 * size, and that a file with no chunks still finishes. One repo holds two files, and five chunks
 * are stored for the first. Each file is executed on its own. The repo job's status map then gives
 * the vector count and each file's chunk states and progress.
 */
package kd.ai.gai.core.rag.embedding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.GaiHost;
import host.RagJobs;
import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.ai.gai.core.rag.RagTestSupport;

class EmbeddingExeServiceTest {

    @BeforeEach
    void boot() throws Exception {
        RagTestSupport.boot();
    }

    @Test
    @SuppressWarnings("unchecked")
    void chunksGoInBatchesOfTheModelsSizeAndAFileWithoutChunksEndsDone() throws Exception {
        GaiHost.seed("{\"gai_repo_info\":[{\"id\":17009,\"name\":\"batches\",\"status\":\"A\",\"index_method\":\"KINGDEE_EMBEDDING\",\"chunk_strategy\":\"base\",\"doc_manage\":["
                + "{\"id\":17091,\"file_name\":\"five.txt\",\"file_status\":\"F\",\"progress\":0},"
                + "{\"id\":17092,\"file_name\":\"empty.txt\",\"file_status\":\"F\",\"progress\":0}]}]}");
        RagTestSupport.putChunks(17009, 17091, null, "A", "A", "A", "A", "A");

        EmbeddingExeServiceFactory.getService(EmbeddingModel.KINGDEE_EMBEDDING_BATCH).execute(new EmbeddingParam(17009, 17091));
        // Kingdee takes 4 texts a call: two tasks, 4 + 1
        List<String> tasks = RagTestSupport.chunks(17091).stream().map(c -> c[8]).toList();
        // Chunks 0 and 3 share a task id, so the first four went in one call.
        assertEquals(tasks.get(0), tasks.get(3));
        // Two distinct ids in all means the fifth chunk went alone in a second call.
        assertEquals(2, tasks.stream().distinct().count());

        EmbeddingExeServiceFactory.getService(EmbeddingModel.KINGDEE_EMBEDDING_BATCH).execute(new EmbeddingParam(17009, 17092));
        Map<String, Object> status = RagJobs.waitDone(17009, 30000);
        assertEquals("C", status.get("status"));
        // Five vectors, one per chunk of five.txt; empty.txt adds none.
        assertEquals(5, status.get("vectors"));
        List<Map<String, Object>> files = (List<Map<String, Object>>) status.get("files");
        assertEquals(Map.of("C", 5), files.get(0).get("chunks"));
        // empty.txt reaches full progress though it had nothing to embed.
        assertEquals(1.0f, files.get(1).get("progress"));
    }
}
