/*
 * Runs the asynchronous embedding round trip for knowledge-base text chunks. process submits a
 * message to the embedding service picked by the message's model name and caches the message under
 * "EbTask" plus the returned task id. callback later reads that cached message by the same task
 * id, parses the vectors, inserts them into Milvus and marks the chunks "C". It then takes a
 * distributed lock per tenant, account and file and asks RepoService to update the repo and
 * document status. A non-OK result code or any exception in callback goes to embeddingErrUpdate,
 * which marks the repo, the chunks and the document as failed.
 */
package kd.ai.gai.core.engine.handler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * embedding 回调处理
 */
public class EmbeddingHandler {

    /**
     * 日志
     */
    private final static Log logger = LogFactory.getLog(EmbeddingHandler.class);
    /**
     * 加锁等待超时
     */
    private final static long LOCK_WAIT_TIME = 10 * 1000;
    /**
     * 加锁Key
     */
    private final static String LOCK_KEY_PER = "gai_embedding_call_";

    /**
     * 接收异步回调结果进行处理
     */
    public static void callback(Result2User result) {
        String taskId = result.getTaskId();
        try {
            // A code other than Errors.OK skips parsing entirely and goes straight to the failure
            // update.
            if (!Errors.OK.getCode().equals(result.getCode())) {
                embeddingErrUpdate(result, "【知识库-Embedding】异步调用结果异常");
                return;
            }
            IAppCache taskCache = EngineCache.getAppCache(taskId);
            // This key must match the one written in process; a mismatch makes every callback find
            // nothing and return silently.
            String llmParsedMessageString = taskCache.get("EbTask" + taskId, String.class);
            logger.info("【知识库-Embedding】embedding异步调用回调缓存获取，taskId({}),content：{}", taskId, llmParsedMessageString);
            // With no cached message there are no chunk ids to match vectors against, so it
            // returns without changing any status.
            if (StringUtils.isEmpty(llmParsedMessageString)) {
                return;
            }

            // 原始embedding消息体
            EmbeddingMessage embeddingMessage = JsonUtil.fromJson(llmParsedMessageString, EmbeddingMessage.class);
            // 向量化服务类型，大模型名称
            EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(embeddingMessage.getLlm());

            // 解析向量化结果
            long repoId = embeddingMessage.getRepoId();
            long fileId = embeddingMessage.getFileId();
            // Vectors are paired with chunk ids by position, so the i-th vector belongs to the
            // i-th chunk id. If there are fewer vectors than ids, vectors.get(i) throws, and the
            // outer catch records the failure.
            Result4Embedding result4Embedding = embeddingService.resultParse(result);
            embeddingMessage.setVectors(result4Embedding.getVectorList());
            List<Long> chunkIds = embeddingMessage.getChunkIds();
            List<List<Float>> vectors = embeddingMessage.getVectors();
            List<Chunk> chunkMilvesList = new ArrayList<>(chunkIds.size());
            for (int i = 0; i < chunkIds.size(); i++) {
                Chunk chunk = new Chunk(chunkIds.get(i), repoId, vectors.get(i));
                chunkMilvesList.add(chunk);
            }

            // 向量结果写入MILVES
            logger.info("【知识库-Embedding】向量数据,任务批次:{} ,大小:{} ,开始写入", taskId, chunkIds.size());
            // Vectors are stored before the chunk rows are marked complete. If the insert throws,
            // the chunks never reach "C", and the error path sets them to "D" instead.
            MilvusService.getExecutor(embeddingMessage.getLlm()).bachInsert(chunkMilvesList);
            // 更新text_chunk状态 ： 完成
            final StringBuilder sql = new StringBuilder();
            sql.append("update t_gai_text_chunk set fstatus = ? ");
            sql.append("where fid in (");
            // One placeholder per chunk. For example, three chunks give "where fid in (?,?,?)"
            // with params ["C", id1, id2, id3], so params[0] always fills the status placeholder.
            sql.append(String.join(",", Collections.nCopies(chunkMilvesList.size(), "?")));
            sql.append(')');
            Object[] params = new Object[chunkIds.size() + 1];
            params[0] = "C";
            for (int j = 0; j < chunkIds.size(); j++) {
                params[j + 1] = chunkIds.get(j);
            }
            DB.update(DBRoute.of("aidb"), sql.toString(), params);
            logger.info("【知识库-Embedding】向量数据,任务批次:{} 写入成功", taskId);

            // 尝试 更新知识文件和知识库的状态
            RequestContext rc = RequestContext.get();
            // 加锁key,当前租户 - 当前账套ID - 当前文档主键FileId
            String lockKey = LOCK_KEY_PER
                    .concat(rc.getTenantCode())
                    .concat("_")
                    .concat(rc.getAccountId())
                    .concat("_")
                    .concat(String.valueOf(fileId));
            logger.info(String.format("【GPT-知识库】-文件embedding异步回调任务, 锁Key：%s", lockKey));
            // The key combines tenant, account and file id. Callbacks for different batches of the
            // same file therefore update the file and repo status one at a time.
            DLock lock = getLock(lockKey);
            // On a 10-second timeout it returns without updating the repo or the document. The
            // vectors and chunk statuses written above stay committed, and no error update is
            // made.
            if (!lock.tryLock(LOCK_WAIT_TIME)) {
                logger.error(String.format(
                        "【知识库-Embedding】embedding异步回调任务,获任务更新权超时，中断本次任务，知识库:%s, FileID: %s ",
                        repoId,
                        fileId));
                return;
            }
            try {
                // 尝试更新知识库和所属文档状态
                RepoService.updateRepoDocStatus(repoId, fileId);
            } catch (Exception e) {
                // The rethrow reaches the outer catch only after finally has released the lock, so
                // a failed status update is then recorded through embeddingErrUpdate.
                throw e;
            } finally {
                logger.info("【知识库-Embedding】embedding异步回调任务,文件:【{}】，任务批次：【{}】完成, 释放锁：{}", fileId, taskId, lockKey);
                lock.unlock();
            }

        } catch (Exception e) {

            String errMsg = "【知识库-Embedding】" + "callback异常" + e.getMessage();
            logger.error(errMsg, e);
            embeddingErrUpdate(result, errMsg);
        }

    }

    /**
     * embedding异步回调处理异常时，更新 数据库为-异常,并打印日志
     */
    private static void embeddingErrUpdate(Result2User result, String exeMsg) {

        // Repo and file ids come from one chunk row with this task id. The repo and all chunks of
        // the task are then set to "D", and the document is set to "G" with the log text. A
        // document already in "D", "G" or "H" keeps its status and log.
        String taskId = result.getTaskId();
        // 根据任务查询 分片
        DynamicObject chunkInfo = QueryServiceHelper.queryOne("gai_text_chunk",
                String.join(",", "repoid", "fileid"),
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        long repoId = chunkInfo.getLong("repoid");
        long fileId = chunkInfo.getLong("fileid");
        // The whole Result2User is serialized so the stored log and the error log show the raw
        // service response.
        String resultToJson = SerializationUtils.toJsonString(result);
        String logMsg = String.format("traceId: %s ,errMsg:%s - %s",
                RequestContext.get().getTraceId(),
                exeMsg, resultToJson);
        // The log is cut to 2000 characters before it is written to the document's flog column.
        logMsg = logMsg.length() > 2000 ? logMsg.substring(0, 2000) : logMsg;
        // 打印日志
        logger.error("【知识库-Embedding】模型AICC回调,异常: {}, repoId:{},fileId:{},结果:{}", exeMsg, repoId, fileId, resultToJson);
        // 知识库状态 修改
        DB.update(DBRoute.of("aidb"),
                "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
        // 分片状态 修改
        DB.update(DBRoute.of("aidb"),
                "update t_gai_text_chunk set fstatus=?  where ftaskid =? ",
                new Object[]{"D", taskId});
        // 文档操作
        DB.update(DBRoute.of("aidb"),
                "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fentryid=? and ffilestatus not in (?,?,?)",
                new Object[]{"G", logMsg, fileId, "D", "G", "H"});
    }

    /**
     * 调用embedding服务
     */
    public static Result2User process(EmbeddingMessage message) {
        EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(message.getLlm());
        Result2User result2User = embeddingService.embeddingAsync(message);
        // This task id is the one callback later receives through Result2User.getTaskId and uses
        // to find the cached message.
        String taskId = result2User.getTaskId();
        // 缓存上下文信息
        message.setTaskId(taskId);
        // 清除chunks数据，避免缓存过大
        message.setChunks(null);
        // 缓存task对应的ebMessage
        EngineCache.getAppCache(taskId).put("EbTask" + taskId, JsonUtil.messageToJson(message));
        // The message is cached without its chunks, to keep the entry small; callback relies only
        // on the chunk ids, repo id, file id and model name.
        logger.info("【知识库-Embedding】异步调用回调缓存，taskId({}),content：{}", taskId, JsonUtil.messageToJson(message));
        return result2User;
    }

    /**
     * Builds a fast-mode DLock for the given key; the caller must tryLock it and unlock it in a
     * finally block, as callback does.
     */
    private static DLock getLock(final String lockKey) {
        logger.info(String.format("【GPT-知识库】- embedding异步回调任务, 锁Key：%s", lockKey));
        DLock lock = DLock.create(lockKey, String.format("锁:%s,【GPT-知识库】embedding异步回调任务锁", lockKey));
        lock.fastMode();
        return lock;
    }

}
