/*
 * Drives embedding for one knowledge file. execute loads the chunk rows not in status C, then
 * handles them in batches sized by the EmbeddingModel given at construction. Each batch is marked
 * B, sent through EmbeddingHandler.process, and stamped with the returned task id. execute returns
 * once every batch is sent, without waiting for vectors. On an exception only the batch in flight
 * is marked D, and the repo and file statuses are updated.
 */
package kd.ai.gai.core.rag.embedding;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.handler.EmbeddingHandler;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.ai.gai.core.service.RepoService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识文件的Embedding执行：
 * 取文件中未完成(非C)的分片，按模型的批量大小分批异步调用向量化服务，向量由 EmbeddingHandler.callback 回写。
 * 文件状态：全部发送后保持F(回调完成后置C)；无待处理分片置C；发送失败置G。
 */
public class EmbeddingExeService {

    private static Log LOGGER = LogFactory.getLog(EmbeddingExeService.class);

    private final EmbeddingModel model;

    public EmbeddingExeService(EmbeddingModel model) {
        this.model = model;
    }

    public void execute(EmbeddingParam param) {
        long repoId = param.getRepoId();
        long fileId = param.getFileId();
        // 单次模型每次只发送一个分片
        int batchSize = model.isBatch() ? model.getBatchSize() : 1;
        // Ids of the batch in flight, so the catch block marks only those chunks D. An empty list
        // means no batch is in flight.
        List<Long> batchIds = Collections.emptyList();
        try {
            // Loaded once, ordered by page and then by order within the page, so batches follow
            // reading order.
            List<Object[]> chunks = loadChunks(fileId);
            LOGGER.info("【知识库-Embedding】repoId:{},fileId:{},模型:{},待处理分片:{},批量:{}", repoId, fileId, model, chunks.size(), batchSize);
            if (chunks.isEmpty()) {
                // 没有待向量化的分片，文件即完成
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?  where fentryid=?",
                        new Object[]{"C", 1.0F, "success", fileId});
                RepoService.updateRepoStatus(repoId);
                return;
            }
            for (int from = 0; from < chunks.size(); from += batchSize) {
                // A subList view of chunks. The last batch can be shorter: with 40 chunks and size
                // 16, the batches are 0..15, 16..31 and 32..39.
                List<Object[]> batch = chunks.subList(from, Math.min(from + batchSize, chunks.size()));
                // A fresh list for each batch, because the message keeps it and it is reused for
                // the task-id update and for error marking.
                batchIds = new ArrayList<>(batch.size());
                List<String> texts = new ArrayList<>(batch.size());
                for (Object[] chunk : batch) {
                    batchIds.add((Long) chunk[0]);
                    texts.add((String) chunk[1]);
                }
                // Status B before the call, so a quick callback's C is not overwritten.
                updateChunks("fstatus", "B", batchIds);
                EmbeddingMessage message = new EmbeddingMessage();
                message.setLlm(model.getLlm());
                message.setChunks(texts);
                message.setChunkIds(batchIds);
                message.setRepoId(repoId);
                message.setFileId(fileId);
                // The task id in the returned Result2User is written onto every chunk of this
                // batch.
                Result2User result = EmbeddingHandler.process(message);
                // 回调异常时按任务号找到分片
                updateChunks("ftaskid", result.getTaskId(), batchIds);
            }
            // Reset after every batch has been sent, so a failure past this point marks no chunks
            // D.
            batchIds = Collections.emptyList();
            LOGGER.info("【知识库-Embedding】repoId:{},fileId:{} 分片已全部提交，等待回调", repoId, fileId);
        } catch (Exception e) {
            LOGGER.error(String.format("【知识库-Embedding】任务异常 repoId:%s,fileId:%s", repoId, fileId), e);
            // Log text built from the request trace id and the exception message, cut to 2000
            // characters; a 2500-character text keeps its first 2000.
            String logMsg = String.format("traceId: %s ,errorMsg:%s", RequestContext.get().getTraceId(), e.getMessage());
            logMsg = logMsg.length() > 2000 ? logMsg.substring(0, 2000) : logMsg;
            // Only the batch in flight goes to D. Earlier batches and unsent rows keep whatever
            // status they already had.
            if (!batchIds.isEmpty()) {
                updateChunks("fstatus", "D", batchIds);
            }
            // The repo goes to D with a fresh modify time, and then the file goes to G with the
            // log text.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                    new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fentryid=?",
                    new Object[]{"G", logMsg, fileId});
        }
    }

    /**
     * The file's chunks that are not embedded yet, as {id, content}.
     */
    private static List<Object[]> loadChunks(long fileId) {
        // Every row of the file except those in status C. Rows left in B or D by an earlier run
        // are loaded and sent again.
        return DB.query(DBRoute.of("aidb"),
                "select fid,fcontent from t_gai_text_chunk where ffileid = ? and fstatus <> ? order by fpageid,forder",
                new Object[]{fileId, "C"}, resultSet -> {
                    List<Object[]> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        // Each row becomes {Long id, String content}, and execute casts the values
                        // back by index.
                        rows.add(new Object[]{resultSet.getLong("fid"), resultSet.getString("fcontent")});
                    }
                    return rows;
                });
    }

    /**
     * Sets one column to one value for all the ids in a single UPDATE with one placeholder per id;
     * 3 ids give "in (?,?,?)" with params {value, id1, id2, id3}. The column name is joined into
     * the SQL, and the only names passed to it are fstatus and ftaskid. Callers never pass an
     * empty list, because loop batches are non-empty and the catch block checks first.
     */
    private static void updateChunks(String column, String value, List<Long> ids) {
        String sql = "update t_gai_text_chunk set " + column + " = ? where fid in ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        Object[] params = new Object[ids.size() + 1];
        params[0] = value;
        for (int i = 0; i < ids.size(); i++) {
            params[i + 1] = ids.get(i);
        }
        DB.update(DBRoute.of("aidb"), sql, params);
    }
}
