package kd.ai.gai.core.rag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.GaiHost;
import host.RagJobs;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The knowledge-base part of the host for tests: the Milvus stand-in, the seeded repos' files, repos built once. */
public final class RagTestSupport {

    private static boolean uploaded;

    private RagTestSupport() {
    }

    public static synchronized void boot() throws Exception {
        HostTestSupport.boot();
        GaiHost.startServers();
        if (!uploaded) {
            RagJobs.uploadFiles();
            uploaded = true;
        }
    }

    /** Dispatches a new repo (status A) as the start's repo-dispatch does, then waits for its files to end; the repo's status. */
    public static synchronized Map<String, Object> build(long repoId) throws Exception {
        if ("A".equals(repoStatus(repoId))) {
            RepoDispatchService.dispatchTask(repoId);
        }
        return RagJobs.waitDone(repoId, 30000);
    }

    public static String repoStatus(long repoId) {
        return DB.query(DBRoute.of("aidb"), "select fstatus from t_gai_repo_info where fid = ?", new Object[]{repoId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** A file of a repo as {status, progress, log}. */
    public static String[] file(long fileId) {
        return DB.query(DBRoute.of("aidb"), "select ffilestatus,fprogress,flog from t_gai_repo_doc_manage where fentryid = ?", new Object[]{fileId},
                rs -> rs.next() ? new String[]{rs.getString(1), String.valueOf(rs.getBigDecimal(2).floatValue()), rs.getString(3)} : null);
    }

    /** Each chunk of a file as {status, page, order, content, code, title, url, id, taskId}, in page and order. */
    public static List<String[]> chunks(long fileId) {
        return DB.query(DBRoute.of("aidb"), "select fstatus,fpageid,forder,fcontent,fcodecontent,ftitle,furl,fid,ftaskid from t_gai_text_chunk "
                + "where ffileid = ? order by fpageid,forder", new Object[]{fileId}, rs -> {
            List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9)});
            }
            return rows;
        });
    }

    /** Replaces a file's chunks by one chunk in each status given, sent for embedding in the task (null: none). */
    public static void putChunks(long repoId, long fileId, String taskId, String... statuses) {
        DB.update(DBRoute.of("aidb"), "delete from t_gai_text_chunk where ffileid = ?", new Object[]{fileId});
        List<Chunk> chunks = new ArrayList<>();
        for (int i = 0; i < statuses.length; i++) {
            chunks.add(new Chunk(repoId, fileId, 1, i + 1, "c" + i, true));
        }
        ChunkService.batchInsert(chunks);
        for (int i = 0; i < statuses.length; i++) {
            DB.update(DBRoute.of("aidb"), "update t_gai_text_chunk set fstatus = ?, ftaskid = ? where fid = ?",
                    new Object[]{statuses[i], taskId, chunks.get(i).getId()});
        }
    }
}
