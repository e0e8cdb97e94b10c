/*
 * Runs chunking for one repository file under a distributed lock and records progress in the
 * file's status column. Execute builds a lock key from the tenant, account and file ID, waits up
 * to three seconds for it, then calls preExecute, the subclass's run and postExecute in that
 * order. preExecute validates the input and marks the file B. postExecute marks it F and queues an
 * embedding task. Any exception from the three steps marks both the repository and the file D,
 * with the trace ID and message written to the file's log column. The lock is released whether the
 * steps succeed or fail.
 */
package kd.ai.gai.core.rag.chunk;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 文档切分处理器抽象类
 *
 */
public abstract class AbstractChunkService implements IChunk {

    private static Log LOGGER = LogFactory.getLog(AbstractChunkService.class);

    // 最大等待时间3000毫秒(3秒)
    private final static long LOCK_WAIT_TIME = 3000;

    // 锁key前缀
    private final static String LOCK_KEY_PER = "gai_chunk_";

    /**
     * 执行前检查、初始化部分数据
     *
     * @param chunkInput
     * @return
     */
    @Override
    public boolean preExecute(ChunkInput chunkInput) {
        LOGGER.info("【知识库-文件分块】，分块文件信息:{}", SerializationUtils.toJsonString(chunkInput));
        // 【前置条件检查】
        checkData(chunkInput);

        // 更改当前文件状态为处理中
        long fileId = chunkInput.getFileId();
        // Status B is written only after checkData passes, so input rejected by validation never
        // reaches the processing state.
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                new Object[]{"B", fileId});
        return true;
    }

    /**
     * Requires a positive file ID, a non-empty path, a chunk config and a file type in
     * Constant.RepoInfo.handle_file_type. Each failure throws its own error code.
     */
    private void checkData(ChunkInput chunkInput) {
        if (chunkInput == null || (chunkInput.getFileId()
                <= 0) || StringUtils.isEmpty(chunkInput.getFilePath())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_ERR));
        }

        if (chunkInput.getChunkConfig() == null) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_EMBEDDING_ERR));
        }

        // 当前只支持以下类型
        if (!Arrays.asList(Constant.RepoInfo.handle_file_type).contains(chunkInput.getFileType())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_TYPE_ERR));
        }

    }

    /**
     * The same basic checks are repeated here because the lock key needs the file ID before
     * preExecute runs.
     */
    @Override
    public void execute(ChunkInput chunkInput) {
        if (chunkInput == null || (chunkInput.getFileId()
                <= 0) || StringUtils.isEmpty(chunkInput.getFilePath())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_ERR));
        }

        // 租户隔离，业务唯一标识fileID
        RequestContext rc = RequestContext.get();
        // There is no separator between tenant code and account ID: tenant "t1", account "a1" and
        // file 42 give "gai_chunk_t1a1_42".
        String lockKey = LOCK_KEY_PER.concat(rc.getTenantCode())
                .concat(rc.getAccountId())
                .concat("_")
                .concat(String.valueOf(chunkInput.getFileId()));
        LOGGER.info(String.format("【GPT-知识库】-文件分块任务, 锁Key：%s", lockKey));
        DLock lock = getLock(lockKey);
        // If another worker holds this file's lock for more than 3000 ms, the call returns quietly
        // without changing any status.
        if (!lock.tryLock(LOCK_WAIT_TIME)) {
            LOGGER.info(String.format("【GPT-知识库】分块任务任务,获任务执行权失败，中断本次任务，知识库:%s, FileID: %s ",
                    chunkInput.getRepositoryId(), chunkInput.getFileId()));
            return;
        }
        // Validation errors from preExecute are thrown inside this try, so they are caught below
        // and recorded as a failed file rather than reaching the caller.
        try {
            preExecute(chunkInput);
            run(chunkInput);
            postExecute(chunkInput);
        } catch (Exception e) {
            LOGGER.error(String.format("【知识库-chunk】任务，异常 任务信息:%s", JSON.toJSONString(chunkInput)), e);
            String logMsg = String.format("traceId: %s ,errorMsg:%s", RequestContext.get().getTraceId(), e.getMessage());
            // The message is cut to its first 2000 characters before being stored in the flog
            // column.
            logMsg = logMsg.length() > 2000 ? logMsg.substring(0, 2000) : logMsg;
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",
                    new Object[]{"D", chunkInput.getRepositoryId()});

            // 更新 文件 失败状态， 失败原因
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fentryid=?",
                    new Object[]{"D", logMsg, chunkInput.getFileId()});
        } finally {
            LOGGER.info(String.format("【GPT-知识库】-文件【%s】分块任务完成, 释放锁：%s", chunkInput.getFileId(), lockKey));
            // Runs in finally so the lock is released even when the catch block's own database
            // updates throw.
            lock.unlock();
        }
    }

    /**
     * 加入Embedding 任务
     *
     * @param chunkInput
     */
    @Override
    public void postExecute(ChunkInput chunkInput) {
            // Runs only after run returns normally. The file is marked F before the embedding task
            // for the rule's LLM is queued for this repository and file.
            long fileId = chunkInput.getFileId();
            long repoId = chunkInput.getRepositoryId();
            LLM llm = chunkInput.getChunkConfig().getChunkRule().getLlm();
            LOGGER.info(String.format("【知识库-chunk】准备加入 Embedding 任务，repoId:%s", repoId));
            // 将文件状态置为分块完成待生成Embedding
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? where fentryid=?",
                    new Object[]{"F", fileId});
            // 文件分块成功后，加入 Embedding 任务
            RepoDispatchService.addEmbeddingTask(repoId, llm, fileId);
    }

    /**
     * 执行分块操作，子类实现
     *
     * @param chunkInput
     */
    abstract void run(ChunkInput chunkInput);

    /**
     * Creates a fresh lock object per call; the description string carries the key for
     * identification.
     */
    private DLock getLock(String lockKey) {
        DLock lock = DLock.create(lockKey, String.format("锁:%s,【GPT-知识库】分块任务锁", lockKey));
        lock.fastMode();
        return lock;
    }
}
