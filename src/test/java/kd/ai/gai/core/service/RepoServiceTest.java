/*
 * Covers repo and file queries, repo deletion, and the rules updateRepoDocStatus keeps when it
 * sets a file's status and progress from its chunk states. The first test builds a one-file repo
 * and reads the same file through four queries. It then deletes the repo and checks that its
 * vectors, chunks and stored file are gone. The second test stores chunk states by hand and calls
 * updateRepoDocStatus after each change.
 */
package kd.ai.gai.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.GaiHost;
import host.RagJobs;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.RagTestSupport;
import kd.bos.fileservice.FileService;

class RepoServiceTest {

    @BeforeEach
    void boot() throws Exception {
        RagTestSupport.boot();
    }

    @Test
    void repoAndFileQueriesAndDeletingARepoTakesItsVectorsChunksAndFiles() throws Exception {
        GaiHost.seed("{\"gai_repo_info\":[{\"id\":17005,\"number\":\"REPO_DEL\",\"name\":\"to delete\",\"status\":\"A\",\"type\":\"doc\","
                + "\"index_method\":\"KINGDEE_EMBEDDING\",\"chunk_strategy\":\"base\",\"doc_manage\":["
                + "{\"id\":17051,\"file_name\":\"notes.txt\",\"file_status\":\"A\",\"file_path\":\"/rag/17005/notes.txt\",\"file_source\":\"doc\",\"file_type\":\"text\",\"progress\":0}]}]}");
        // The text goes to the seeded file_path before the build, which reads it from there.
        RagJobs.upload("/rag/17005/notes.txt", "会议室须提前一天预约。离开时请关灯。".getBytes(StandardCharsets.UTF_8));
        assertEquals("C", RagTestSupport.build(17005).get("status"));

        // getRepoInfo reports the repo's embedding model and its files with their build status.
        RepoVO repo = RepoService.getRepoInfo(17005);
        assertEquals(LLM.KINGDEE_EMBEDDING, repo.getLlm());
        assertEquals("C", repo.getFiles().get(0).getStatus());
        // every query puts the path and the source in their own fields
        List<Long> chunkIds = new ArrayList<>();
        // Column 7 of a chunk row is its id, parsed to Long for the chunk-id queries.
        RagTestSupport.chunks(17051).forEach(c -> chunkIds.add(Long.valueOf(c[7])));
        for (RepoFileVO file : List.of(repo.getFiles().get(0), RepoService.getFileByChunkId(chunkIds.get(0)),
                RepoService.getFilesByChunkIds(chunkIds).get(0), RepoService.getFilesByFileIds(List.of(17051L)).get(0))) {
            assertEquals("/rag/17005/notes.txt", file.getPath());
            assertEquals("doc", file.getSource());
        }
        assertEquals(17051L, RepoService.getFilesByChunkIds(chunkIds).get(0).getFileId());

        // The ids go in as an Object array of Longs.
        RepoService.delRepoByIds(new Object[]{17005L});
        Map<String, Object> status = RagJobs.status(17005);
        assertEquals(0, status.get("vectors"));
        assertTrue(RagTestSupport.chunks(17051).isEmpty());
        // The stored file is also gone from the file service's data directory.
        assertFalse(Files.exists(FileService.dataDir().resolve("rag/17005/notes.txt")));
        // the repo row itself stays
        assertEquals("C", status.get("status"));
    }

    @Test
    void progressNeverGoesBackAFailedFileStaysFailedAndTheRepoEndsWhenEveryFileHas() {
        GaiHost.seed("{\"gai_repo_info\":[{\"id\":17007,\"name\":\"progress\",\"status\":\"A\",\"index_method\":\"KINGDEE_EMBEDDING\",\"chunk_strategy\":\"base\",\"doc_manage\":["
                + "{\"id\":17071,\"file_name\":\"a.txt\",\"file_status\":\"F\",\"progress\":0.5},"
                + "{\"id\":17072,\"file_name\":\"b.txt\",\"file_status\":\"G\",\"progress\":0}]}]}");
        // One of three chunks is C, which is a third and below the stored 0.5, so the file keeps F
        // and 0.5.
        RagTestSupport.putChunks(17007, 17071, null, "C", "B", "B");
        RepoService.updateRepoDocStatus(17007, 17071);
        // file() gives status, progress and log in columns 0, 1 and 2.
        assertEquals("F", RagTestSupport.file(17071)[0]);
        assertEquals("0.5", RagTestSupport.file(17071)[1]);

        RagTestSupport.putChunks(17007, 17072, null, "C", "C", "C", "B");
        // Three of four chunks are C, which would be 0.75, yet the G file keeps its 0.0.
        RepoService.updateRepoDocStatus(17007, 17072);
        // a G file is left as it is, progress too
        assertEquals("G", RagTestSupport.file(17072)[0]);
        assertEquals("0.0", RagTestSupport.file(17072)[1]);

        RagTestSupport.putChunks(17007, 17071, null, "C", "C", "C");
        // With all three chunks C, the file turns C at 1.0 with log success, but the repo stays A
        // while b.txt is unfinished.
        RepoService.updateRepoDocStatus(17007, 17071);
        assertEquals("C", RagTestSupport.file(17071)[0]);
        assertEquals("1.0", RagTestSupport.file(17071)[1]);
        assertEquals("success", RagTestSupport.file(17071)[2]);
        assertEquals("A", RagTestSupport.repoStatus(17007));

        // all chunks done: even the G file ends C, and with it the repo
        RagTestSupport.putChunks(17007, 17072, null, "C", "C", "C", "C");
        RepoService.updateRepoDocStatus(17007, 17072);
        assertEquals("C", RagTestSupport.file(17072)[0]);
        assertEquals("C", RagTestSupport.repoStatus(17007));
    }
}
