/*
 * Builds whole repos and checks the status map the job reports: each file's status, progress and
 * chunk counts by status, and the repo's vector count. The first case is a normal build over four
 * source types. The second is customised lines on the batch Ada model. The third is a build where
 * the parser refuses one file, which is then dispatched again through
 * RepoDispatchService.dispatchTask, first unchanged and then after the file is replaced.
 */
package kd.ai.gai.core.rag.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.RagJobs;
import kd.ai.gai.core.rag.RagTestSupport;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class RepoDispatchServiceTest {

    @BeforeEach
    void boot() throws Exception {
        RagTestSupport.boot();
    }

    /**
     * Pulls the per-file list out of the untyped status map.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> files(Map<String, Object> status) {
        return (List<Map<String, Object>>) status.get("files");
    }

    @Test
    @SuppressWarnings("unchecked")
    void dispatchChunksEachFileByItsSourceEmbedsAndStoresTheVectors() throws Exception {
        Map<String, Object> status = RagTestSupport.build(17001);
        assertEquals("C", status.get("status"));
        int chunks = 0;
        for (Map<String, Object> file : files(status)) {
            assertEquals("C", file.get("status"), file.toString());
            assertEquals(1.0f, file.get("progress"));
            Map<String, Integer> byStatus = (Map<String, Integer>) file.get("chunks");
            // A single key means every chunk of the file ended in one state, which the next line
            // reads as C.
            assertEquals(1, byStatus.size(), file.toString());
            chunks += byStatus.get("C");
        }
        // text, pdf, community json (content + table), code json (one per code)
        assertEquals(List.of(3, 2, 2, 2), files(status).stream().map(f -> ((Map<String, Integer>) f.get("chunks")).get("C")).toList());
        // Each stored chunk got one vector, so the per-file totals add up to the repo's count.
        assertEquals(chunks, status.get("vectors"));
    }

    @Test
    void customisedLinesOnTheBatchAdaModelReachMilvus() throws Exception {
        // AZURE_EMBEDDING_ADA_002_BATCH had no Milvus DAO: the callback failed and left the file G.
        Map<String, Object> status = RagTestSupport.build(17002);
        assertEquals("C", status.get("status"));
        // Three vectors, one per customised line.
        assertEquals(3, status.get("vectors"));
        List<String[]> chunks = RagTestSupport.chunks(17021);
        // Column 5 of a chunk row holds the line's title and column 6 its url.
        assertEquals("密码重置", chunks.get(0)[5]);
        assertEquals("https://help.example.com/faq/9001", chunks.get(0)[6]);
    }

    @Test
    void aFileTheParserRefusesEndsDWithItsLogAndARedispatchRebuildsIt() throws Exception {
        Map<String, Object> status = RagTestSupport.build(17003);
        // One refused file is enough for the repo to end D, while the other file ends C.
        assertEquals("D", status.get("status"));
        Map<String, Object> text = files(status).get(0);
        Map<String, Object> code = files(status).get(1);
        assertEquals("C", text.get("status"));
        assertEquals("D", code.get("status"));
        assertTrue(((String) code.get("log")).contains("Json文件格式不规范"), (String) code.get("log"));
        // The refused file leaves no chunks behind.
        assertTrue(RagTestSupport.chunks(17032).isEmpty());

        // dispatched again as it is: its progress starts over and its failure log stays
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set fprogress = ? where fentryid = ?", new Object[]{0.5F, 17032});
        assertTrue(RepoDispatchService.dispatchTask(17003));
        code = files(RagJobs.waitDone(17003, 30000)).get(1);
        assertEquals(0.0f, code.get("progress"));
        assertTrue(((String) code.get("log")).contains("Json文件格式不规范"), (String) code.get("log"));

        // the file is mended; dispatching the D repo again re-chunks only the D file
        RagJobs.upload("/rag/17003/not-kd-code.json", "{\"source\":\"kd_code_gen\",\"codes\":[{\"annotation\":\"打印问候\",\"content\":\"print('hi')\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        // The text file's chunks are read before the redispatch so that their ids in column 7 can
        // be compared after it.
        List<String[]> textChunks = RagTestSupport.chunks(17031);
        assertTrue(RepoDispatchService.dispatchTask(17003));
        status = RagJobs.waitDone(17003, 30000);
        assertEquals("C", status.get("status"));
        assertEquals("C", files(status).get(1).get("status"));
        // Column 4 of the mended code file's chunk holds the code's content.
        assertEquals("print('hi')", RagTestSupport.chunks(17032).get(0)[4]);
        // The C file keeps the same chunk id, so it was not chunked again.
        assertEquals(textChunks.get(0)[7], RagTestSupport.chunks(17031).get(0)[7]);
    }
}
