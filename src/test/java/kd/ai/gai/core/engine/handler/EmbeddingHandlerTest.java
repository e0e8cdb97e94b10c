/*
 * Checks EmbeddingHandler.callback when the embedding result has failed. Repo 17008 is seeded with
 * two files, each holding two chunks stored under a task id. The failure for file 17081's task
 * sets its chunks to D, the file to G with the error text, and the repo to D. For file 17082,
 * already seeded as D, the same failure leaves the file at D.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.rag.RagTestSupport;

class EmbeddingHandlerTest {

    @Test
    void aFailedEmbeddingMarksItsChunksTheFileAndTheRepoButLeavesAChunkErrorAsItIs() {
        HostTestSupport.boot();
        GaiHost.seed("{\"gai_repo_info\":[{\"id\":17008,\"name\":\"fails\",\"status\":\"A\",\"index_method\":\"KINGDEE_EMBEDDING\",\"chunk_strategy\":\"base\",\"doc_manage\":["
                + "{\"id\":17081,\"file_name\":\"a.txt\",\"file_status\":\"F\",\"progress\":0},"
                + "{\"id\":17082,\"file_name\":\"b.txt\",\"file_status\":\"D\",\"progress\":0}]}]}");
        RagTestSupport.putChunks(17008, 17081, "task-17081", "B", "B");
        RagTestSupport.putChunks(17008, 17082, "task-17082", "B", "B");

        EmbeddingHandler.callback(new Result2User("500", "model down", "task-17081", ""));
        // The first field of each chunk row is its status.
        assertEquals(List.of("D", "D"), RagTestSupport.chunks(17081).stream().map(c -> c[0]).toList());
        assertEquals("G", RagTestSupport.file(17081)[0]);
        // The file's third field holds the error text.
        assertTrue(RagTestSupport.file(17081)[2].contains("model down"));
        assertEquals("D", RagTestSupport.repoStatus(17008));

        EmbeddingHandler.callback(new Result2User("500", "model down", "task-17082", ""));
        // This file starts at D, and the failure does not move it to G.
        assertEquals("D", RagTestSupport.file(17082)[0]);
    }
}
