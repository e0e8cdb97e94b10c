package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class EmbeddingHandlerTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
    }

    private static void chunksOfTask(long fileId, String taskId) {
        List<Chunk> chunks = new ArrayList<>();
        chunks.add(new Chunk(17008, fileId, 1, 1, "a", true));
        chunks.add(new Chunk(17008, fileId, 1, 2, "b", true));
        ChunkService.batchInsert(chunks);
        DB.update(DBRoute.of("aidb"), "update t_gai_text_chunk set ftaskid = ?, fstatus = 'B' where ffileid = ?", new Object[]{taskId, fileId});
    }

    private static String query(String sql, long id) {
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{id}, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void aFailedEmbeddingMarksItsChunksTheFileAndTheRepoButLeavesAChunkErrorAsItIs() {
        GaiHost.seed("{\"gai_repo_info\":[{\"id\":17008,\"name\":\"fails\",\"status\":\"A\",\"index_method\":\"KINGDEE_EMBEDDING\",\"chunk_strategy\":\"base\",\"doc_manage\":["
                + "{\"id\":17081,\"file_name\":\"a.txt\",\"file_status\":\"F\",\"progress\":0},"
                + "{\"id\":17082,\"file_name\":\"b.txt\",\"file_status\":\"D\",\"progress\":0}]}]}");
        chunksOfTask(17081, "task-17081");
        chunksOfTask(17082, "task-17082");

        EmbeddingHandler.callback(new Result2User("500", "model down", "task-17081", ""));
        assertEquals("D", query("select max(fstatus) from t_gai_text_chunk where ffileid = ?", 17081));
        assertEquals("D", query("select min(fstatus) from t_gai_text_chunk where ffileid = ?", 17081));
        assertEquals("G", query("select ffilestatus from t_gai_repo_doc_manage where fentryid = ?", 17081));
        assertTrue(query("select flog from t_gai_repo_doc_manage where fentryid = ?", 17081).contains("model down"));
        assertEquals("D", query("select fstatus from t_gai_repo_info where fid = ?", 17008));

        EmbeddingHandler.callback(new Result2User("500", "model down", "task-17082", ""));
        assertEquals("D", query("select ffilestatus from t_gai_repo_doc_manage where fentryid = ?", 17082));
    }
}
