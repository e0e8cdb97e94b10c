package kd.ai.gai.core.rag;

import java.util.List;
import java.util.Map;

import host.GaiHost;
import host.RagJobs;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.rag.service.RepoDispatchService;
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

    /** Each chunk of a file as {status, page, order, content, code, title, url}, in page and order. */
    public static List<String[]> chunks(long fileId) {
        return DB.query(DBRoute.of("aidb"), "select fstatus,fpageid,forder,fcontent,fcodecontent,ftitle,furl,fid from t_gai_text_chunk "
                + "where ffileid = ? order by fpageid,forder", new Object[]{fileId}, rs -> {
            List<String[]> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6), rs.getString(7), rs.getString(8)});
            }
            return rows;
        });
    }
}
