/*
 * Dispatches chunking and embedding work for a knowledge repository, choosing by the repository's
 * status and then by each document's status. dispatchTask loads the repository record and routes
 * each document to addChunkTask, clearOldChunkAddNew or excEmbeddingTask. Those submit ChunkTask
 * or EmbeddingTask runnables to one of two static executors shared by every call, passing the
 * caller's RequestContext. Work runs asynchronously, so a true result means only that the tasks
 * were queued. When a submission fails, repository and document status columns are rewritten so
 * that a later dispatch picks the document up again.
 */
package kd.ai.gai.core.rag.service;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.domain.dto.ChunkConfig;
import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.ChunkRule;
import kd.ai.gai.core.enuz.repo.RepoSourceType;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.chunk.ChunkServiceImpl;
import kd.ai.gai.core.rag.embedding.EmbeddingExeServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.threads.impl.ThreadPoolImpl;

/**
 * 知识库数据分发服务：
 * 根据不同的状态进行任务的分发，使用局部线程池来进行执行。所有任务使用异步操作，不使用阻塞的方式。
 */
public class RepoDispatchService {

    private static Log LOGGER = LogFactory.getLog(RepoDispatchService.class);


    private final static String CHUNK_POOL_NAME = "ai-gai-pool-repo-chunk";
    private final static String EMBEDDING_POOL_NAME = "ai-gai-pool-repo-embedding";
    /**
     * Core size 3 and max 10 with a queue bounded at 1,000,000. A ThreadPoolExecutor only grows
     * past its core size once the queue is full, so threads 4 to 10 appear only after a million
     * tasks are waiting. Idle threads above core size end after 5 minutes.
     */
    private final static int POOL_MAX_SIZE = 10;
    private final static int POOL_CORE_SIZE = 3;
    private final static long KEEP_ALIVE_LIVE = 5;
    private final static int MAX_FIX_QUEUESIZE = 1000000;


    /**
     * Chunking and embedding get separate executors, so a long embedding backlog does not delay
     * chunk tasks and the reverse. Tasks are submitted through the ThreadPool wrappers below.
     */
    private static ExecutorService CHUNK_ES = createFixedThreadPool(CHUNK_POOL_NAME);
    private static ExecutorService EMBEDDING_ES = createFixedThreadPool(EMBEDDING_POOL_NAME);
    private static ThreadPool REPO_CHUNK_POOL = new ThreadPoolImpl(CHUNK_ES, null, t -> {
    });
    private static ThreadPool REPO_EMBEDDING_POOL = new ThreadPoolImpl(EMBEDDING_ES, null, t -> {
    });

    private static final String run_msg = "running";


    /**
     * Builds a ThreadPoolExecutor with the sizing constants above, a per-pool thread counter and
     * WaitingRejectedHandler for rejections, then wraps it with ThreadLifeCycleManager.
     */
    private static ExecutorService createFixedThreadPool(String taskName) {
        LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(MAX_FIX_QUEUESIZE);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(POOL_CORE_SIZE, POOL_MAX_SIZE,
                KEEP_ALIVE_LIVE, TimeUnit.MINUTES, blockingQueue, new ThreadFactory() {
            private AtomicInteger atomicInteger = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1 per pool, for example ai-gai-pool-repo-chunk-1, then
                // -2.
                return new Thread(r, taskName + "-" + atomicInteger.incrementAndGet());
            }
        }, new WaitingRejectedHandler());

        return ThreadLifeCycleManager.wrapExecutorService(threadPoolExecutor);
    }

    /**
     * 任务分发接口：
     * 根据库状态及文件状态，分发分块任务或embedding任务
     *
     * @param repoId 仓库
     */
    public static boolean dispatchTask(long repoId) {
        // Returns true whenever no exception escapes, even when the repository is missing or its
        // status is unknown. Failures inside addChunkTask are caught there and do not change this
        // result.
        LOGGER.info("【GPT-知识库】启动分块任务 ai-gai-pool-repo");
        try {

            // 获取库里所有的文件合计进行状态轮询的处理，根据处理的结果进行任务的创建
            DynamicObject repoData = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");

            // A repository id with no record dispatches nothing but still returns true.
            if (Objects.nonNull(repoData)) {
                //获取文件库状态、文件的分块策略、大模型的策略
                String repoStatus = repoData.getString("status");
                String indexMethod = repoData.getString("index_method");
                String chunkStrategy = repoData.getString("chunk_strategy");
                LLM llm = LLM.parse(indexMethod);

                DynamicObjectCollection docManData = repoData.getDynamicObjectCollection("doc_manage");

                // 根据库状态分发任务
                switch (repoStatus) {
                    // A new repository queues a chunk task for every document entry, whatever that
                    // document's own status is.
                    case "A": {
                        if (Objects.nonNull(docManData) && docManData.size() > 0) {// 向线程池之中添加执行节点
                            LOGGER.info("【GPT-知识库】新建库，repoId:{},加入执行任务:{}", repoId, docManData.size());
                            docManData.forEach(doc-> {
                                    addChunkTask(repoId, chunkStrategy, llm, doc);
                            });


                        }
                        break;
                    } case "B": {
                        LOGGER.info("【GPT-知识库】repoId:{},任务运行中",repoId);

                        break;
                    } case "C":
                    case "D": {

                        // 遍历文件，按文件状态重新分配任务
                        LOGGER.info(String.format("【GPT-知识库】repoId:%s，重新分配任务",repoId));
                        // 重新分配的文件进度置为0%
                        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set fprogress=?,flog=?  where fid=? and ffilestatus in (?,?,?)",
                                new Object[]{0.0F, run_msg, repoId, "G", "D", "H"});
                        // Before the loop, documents of this repository in status G, D or H have
                        // progress reset to 0 and the log set to "running". These are the same
                        // statuses that the loop below sends back to chunking or embedding.
                        for (DynamicObject doc : docManData) {
                            long fileId = (long) doc.getPkValue();
                            String  fileStatus = doc.getString("file_status");
                            switch (fileStatus){
                                // Status A is chunked. D and H have their old chunks deleted and
                                // are chunked again. G goes to embedding. B and F are skipped. Any
                                // other status is ignored silently.
                                case "A": {
                                    addChunkTask(repoId, chunkStrategy, llm, doc);
                                    break;
                                } case "H":
                                case "D": {
                                    // 固定从头来,把原先的再删除一遍，然后重跑一次
                                    clearOldChunkAddNew(repoId, chunkStrategy, llm, doc, fileId);
                                    break;
                                } case "G": {
                                    // 切换成embedding
                                    excEmbeddingTask(repoId, llm, fileId);
                                    break;
                                } case "B":
                                case "F": {
                                    // 运行中的文件不加入执行任务队列
                                    LOGGER.info("【GPT-知识库】repoId:{},文件:{},任务处于运行中，不加入执行任务队列",repoId,fileId);
                                    break;
                                }
                                default: break;
                            }
                        }
                        break;
                    }default: {
                        // An unrecognised repository status is only logged; the method still
                        // returns true.
                        LOGGER.info(String.format("【GPT-知识库】repoId:%s,数据状态未知：%s",repoId,repoStatus));
                        break;
                    }
                }
                LOGGER.info("【GPT-知识库】启动分块任务-正在更新任务中 ai-gai-pool-repo");
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("【GPT-知识库】启动分块任务-任务启动失败 ai-gai-pool-repo 执行器，异常信息：{}", e.getMessage(), e);
            // Any exception from loading or dispatching is logged and reported as false.
            return false;
        }

    }

    /**
     * Marks the document F before submitting, so a dispatch made while embedding runs skips it
     * through the B/F case. If submission fails, addEmbeddingTask sets it back to G, and the next
     * dispatch retries embedding.
     */
    private static void excEmbeddingTask(long repoId, LLM llm, long fileId) {
        // 切换成embedding
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"F", fileId});
        addEmbeddingTask(repoId, llm, fileId);
    }

    /**
     * 清空原有的，再使用新的进行知识重分发
     */
    private static void clearOldChunkAddNew(long repoId, String chunkStrategy, LLM llm, DynamicObject doc, long fileId) {
        // The status is set to A and the document's previous chunks are deleted before the new
        // chunk task is queued, so old and new chunk rows are never mixed for one file id. If
        // queuing fails, addChunkTask marks the document D, and the next C/D dispatch repeats this
        // clear.
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"A", fileId});
        DB.update(DBRoute.of("aidb"), "delete t_gai_text_chunk where ffileid =?", new Object[]{fileId});
        addChunkTask(repoId, chunkStrategy, llm, doc);
    }

    /**
     * Reads the path, type and source from the document row, builds a ChunkConfig from the LLM and
     * strategy, and queues a ChunkTask. Returns true once the task is queued; its result is not
     * read by dispatchTask.
     */
    private static boolean addChunkTask(long repoId, String chunkStrategy, LLM llm, DynamicObject doc) {
        String path =   doc.getString("file_path");
        String extendType =        doc.getString("file_type");
        String type =      doc.getString("file_source");
        long fileId       =  (long)doc.getPkValue();
        try {// 新增或组块直接扔进线程任务里，不需要给定时间,运行线程
            LOGGER.info(String.format("【GPT-知识库】加入分块任务-开始 repoId: %s,fileId:%s", repoId,fileId));
            // 初始切分方式
            ChunkRule.ChunkStrategy strategy = ChunkRule.ChunkStrategy.parse(chunkStrategy);
            ChunkRule splitRule = ChunkRule.parse(llm, strategy);
            RepoSourceType repoType = RepoSourceType.parse(type, extendType);
            ChunkConfig chunkConfig = new ChunkConfig(splitRule, repoType);
            ChunkInput chunkInput = new ChunkInput(repoId, fileId, path, extendType, chunkConfig);
            REPO_CHUNK_POOL.execute(new ChunkTask(chunkInput), RequestContext.get());
            LOGGER.info(String.format("【GPT-知识库】加入分块任务-完成 repoId: %s,fileId:%s", repoId,fileId));
            return true;
        } catch (Exception e) {
            // Marking the repository D sends the next dispatchTask call down the C/D branch.
            // Marking the document D makes that branch clear and re-chunk it.
            LOGGER.error("【知识库-分块】任务启动失败 {} 执行器，异常信息：{}", CHUNK_POOL_NAME, e.getMessage(), e);
            // 失败时将库和文件状态置为失败
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"D", fileId});
        }
        return false;
    }

    /**
     * Queues embedding for one document. On failure the repository becomes D and the document G,
     * so the next dispatch routes the document straight back to embedding.
     */
    public static boolean addEmbeddingTask(long repoId, LLM llm, long fileId) {
        try {
            LOGGER.info(String.format("【知识库-Embedding】启动任务 repoId:%s,fileId:%s",repoId,fileId));
            // 提交到线程池执行
            EmbeddingParam embeddingParam = new EmbeddingParam(repoId, fileId);
            REPO_EMBEDDING_POOL.execute(new EmbeddingTask(llm, embeddingParam), RequestContext.get());
            return true;
        } catch (Exception e) {
            LOGGER.error("【知识库-Embedding】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
            // 出错扭转状态
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"G", fileId});
        }
        return false;
    }


    /**
     * Runs on a chunk pool thread. Each run creates its own ChunkServiceImpl for the given input.
     */
    private static class ChunkTask implements Runnable {

        private final ChunkInput chunkInput;

        public ChunkTask(ChunkInput chunkInput) {
            this.chunkInput = chunkInput;
        }

        @Override
        public void run() {
            ChunkServiceImpl chunkService = new ChunkServiceImpl();
            chunkService.execute(chunkInput);
        }
    }


    private static class EmbeddingTask implements Runnable {

        private final LLM llm;
        private final EmbeddingParam embeddingParam;


        public EmbeddingTask(LLM llm, EmbeddingParam embeddingParam) {
            this.llm = llm;
            this.embeddingParam = embeddingParam;
        }

        @Override
        public void run() {
            // The embedding model is resolved here on the pool thread. An exception at this point
            // is therefore not caught by addEmbeddingTask, and the document's status stays F.
            EmbeddingModel embedding = EmbeddingModel.parse(llm);
            EmbeddingExeServiceFactory.getService(embedding).execute(embeddingParam);
        }
    }


}
