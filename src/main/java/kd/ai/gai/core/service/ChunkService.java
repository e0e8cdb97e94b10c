package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 知识库分片(t_gai_text_chunk)的读写
 */
public class ChunkService {

    private static Log log = LogFactory.getLog(ChunkService.class);

    private static final String TABLE = "t_gai_text_chunk";

    // 分块过程中累计到该数量即先行入库
    private static final int BATCH_THRESHOLD = 500;

    private static final String INSERT_SQL = "insert into t_gai_text_chunk "
            + "(fid,fstatus,frepoid,ffileid,fpageid,fbusinessid,fsource,forder,ftitle,furl,fcontent,fcodecontent,fstrigtotal) "
            + "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String SELECT_FIELDS = "fid,frepoid,ffileid,fpageid,forder,fcontent,fcodecontent,fbusinessid,ftitle,furl,fsource";

    /**
     * Inserts the chunks in one batch. Each chunk gets a new id and the init status A; the list
     * itself is left as it is.
     */
    public static void batchInsert(List<Chunk> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(chunks.size());
        for (Chunk chunk : chunks) {
            chunk.setId(DB.genLongId(TABLE));
            params.add(toParams(chunk));
        }
        DB.executeBatch(DBRoute.of("aidb"), INSERT_SQL, params);
        log.info("【知识库-分片】文件:{} 写入分片{}条", chunks.get(0).getFileId(), chunks.size());
    }

    public static void insert(List<Chunk> chunks) {
        batchInsert(chunks);
    }

    /**
     * Called while the list is still growing: once it holds the threshold, the chunks are inserted
     * and the list is cleared, so the final batchInsert/insert writes only the rest.
     */
    public static void batchConditionInsert(List<Chunk> chunks) {
        if (chunks != null && chunks.size() >= BATCH_THRESHOLD) {
            batchInsert(chunks);
            chunks.clear();
        }
    }

    /**
     * Loads the chunks in the order of the given ids (search rank); unknown ids are skipped. Null
     * or empty ids give an empty list.
     */
    public static List<Chunk> getByList(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        String sql = "select " + SELECT_FIELDS + " from t_gai_text_chunk where fid in ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        Map<Long, Chunk> chunkMap = DB.query(DBRoute.of("aidb"), sql, ids.toArray(), resultSet -> {
            Map<Long, Chunk> map = new HashMap<>(ids.size());
            while (resultSet.next()) {
                String businessId = resultSet.getString("fbusinessid");
                Chunk chunk = new Chunk(resultSet.getLong("fid"), resultSet.getLong("frepoid"),
                        resultSet.getLong("ffileid"), resultSet.getInt("fpageid"), resultSet.getInt("forder"),
                        resultSet.getString("fcontent"), resultSet.getString("fcodecontent"),
                        StringUtils.isEmpty(businessId) ? null : Long.valueOf(businessId),
                        resultSet.getString("ftitle"), resultSet.getString("furl"), resultSet.getString("fsource"));
                map.put(chunk.getId(), chunk);
            }
            return map;
        });
        List<Chunk> chunks = new ArrayList<>(chunkMap.size());
        for (Long id : ids) {
            Chunk chunk = chunkMap.get(id);
            if (chunk != null && !chunks.contains(chunk)) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    /**
     * The file (doc_manage entry) of a chunk, or null when there is no such chunk.
     */
    public static Long getFileIdByChunkId(Long chunkId) {
        return DB.query(DBRoute.of("aidb"), "select ffileid from t_gai_text_chunk where fid = ?",
                new Object[]{chunkId}, resultSet -> resultSet.next() ? resultSet.getLong(1) : null);
    }

    private static Object[] toParams(Chunk chunk) {
        String content = chunk.getChunk();
        Long businessId = chunk.getBusinessId();
        return new Object[]{
                chunk.getId(),
                Constant.GaiTextChunk.status_init,
                chunk.getRepositoryId(),
                chunk.getFileId(),
                chunk.getPage(),
                businessId == null ? null : String.valueOf(businessId),
                chunk.getSource(),
                chunk.getOrder(),
                chunk.getTitle(),
                chunk.getUrl(),
                content,
                chunk.getKdCode(),
                content == null ? 0 : content.length()
        };
    }
}
