/*
 * Abstract base for embedding models: it holds one model and its vector length, and sends lists of
 * texts to the platform "aicc" service either synchronously or as an asynchronous task. On the
 * synchronous path, embedding(List) sends the request through the protected embedding(LLM, List)
 * and hands the raw reply to the subclass's resultParse, which turns it into vectors. Vector
 * search asks the Milvus executor for this model for matching chunk ids and then loads those
 * chunks through ChunkService. Both remote calls throw KDBizException when the returned errorCode
 * is not Errors.OK's code, so callers only ever receive successful results.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public abstract class EmbeddingService {

    private final static Log logger = LogFactory.getLog(EmbeddingService.class);

    /**
     * Default result count used by the two-argument vector search.
     */
    private static final int def_topk = 5;

    /**
     * Vector length for this model, fixed at construction; subclasses may read it through
     * getDimension.
     */
    private int dimension;

    private LLM llm;

    public EmbeddingService(LLM llm, int dimension){
        setDimension(dimension);
        setLlm(llm);
    }

    /**
     * All texts go out in one request; how the reply is split into vectors is left to the
     * subclass.
     */
    public Result4Embedding embedding(List<String> chunkTextList) {
        return resultParse(embedding(getLlm(), chunkTextList));
    }

    public int getDimension() {
        return dimension;
    }

    protected final void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public LLM getLlm() {
        return llm;
    }

    protected final void setLlm(LLM llm) {
        this.llm = llm;
    }

    /**
     * Called only with a successful reply, because the protected embedding method throws on any
     * other error code.
     */
    public abstract Result4Embedding resultParse(Result2User result2User);

    /**
     * 向量数据库检索topK相近chunk列表
     *
     * @param repoIdList
     * @param text
     * @return
     */
    public abstract List<Chunk> search(List<Long> repoIdList, String text) ;

    /**
     * 向量数据库检索topK相近chunk列表
     *
     * @param repoIdList
     * @param text
     * @return
     */
    public abstract List<Chunk> search(List<Long> repoIdList, String text, int topK);

    /**
     * 通过VectorList检索topK相近的Chunk
     *
     * @param repoIdList
     * @param vectorList
     * @return
     */
    public List<Chunk> search(List<Long> repoIdList,List<Float> vectorList) {
        return search(repoIdList, vectorList, def_topk);
    }

    /**
     * 通过VectorList检索topK相近的Chunk
     *
     * @param repoIdList
     * @param vectorList
     * @param topK
     * @return
     */
    public List<Chunk> search(List<Long> repoIdList,List<Float> vectorList,int topK) {

        // A null or empty vector is taken as a failed embedding, so EMBEDDING_ERROR is logged and
        // thrown instead of querying Milvus.
        if(vectorList != null && !vectorList.isEmpty()) {

            // Only collections of the given repositories are searched, and at most topK ids come
            // back.
            List<Long> searchIds = MilvusService.getExecutor(getLlm()).searchIds(vectorList, repoIdList, topK);

            logger.info("查询结果{}",searchIds);

            return ChunkService.getByList(searchIds);
        } else {
            logger.error(Errors.EMBEDDING_ERROR.getMessage());
            throw new KDBizException(Errors.EMBEDDING_ERROR);
        }
    }

    /**
     * The request body is the JSON string {"input": [texts...]}, and the context map asks for a
     * non-streaming reply.
     */
    protected Result2User embedding(LLM llm, List<String> chunkTextList){
        Map<String, Object> paramList = new HashMap<>();
        //AZURE_EMBEDDING_ADA_002本身就只支持单词句子的输入，所以对于列表类型，外面调用的时候进行特殊处理
        paramList.put("input", chunkTextList);

        // userName and start are used only in the log lines; RequestContext.get() must return a
        // context for this to run.
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();

        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");

        //执行KD的同步调用的AICC接口:syncService
        logger.info("用户({})开始调用Embedding {} 服务", userName, "syncService", JSON.toJSON(paramList));
        // Arguments are cloud "ai", app "aicc", service "AiccService" and method "syncService",
        // followed by the context map, the model number and the JSON body; the reply is cast to a
        // string map.
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "syncService",
                new Object[]{contextMap, llm.getNumber(), JSON.toJSON(paramList).toString()});
        logger.info("用户({})开始调用Embedding {} 同步服务执行结果 {} ，耗时 {}", userName, "syncService", JSON.toJSON(result), (System.currentTimeMillis() - start));
        //{id={要存入任务记录的id}, message=错误信息, result=AI服务方的要返回的内容, errorCode=错误码}

        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");

        // A null errorCode also fails this check and throws.
        if (!Errors.OK.getCode().equals(errorCode)) {
            throw new KDBizException("embedding同步接口调用出错(" + errorCode + "):" + errMessage);
        }

        // The raw "result" string becomes the content that resultParse parses.
        return new Result2User(errorCode, errMessage, taskId, result.get("result"));
    }

    /**
     * Builds the same request as the synchronous path but calls asyncService with callback routing
     * in the context map, and returns the immediate reply carrying the task id.
     */
    public Result2User embeddingAsync(EmbeddingMessage embeddingMessage){
        LLM llm = embeddingMessage.getLlm();
        List<String> chunkTextList = embeddingMessage.getChunks();
        // The single-input model is rejected before any remote call when more than one text is
        // given.
        if (llm == LLM.AZURE_EMBEDDING_ADA_002 && chunkTextList.size() > 1) {
            throw new KDBizException("AZURE_EMBEDDING_ADA_002 不支持批量操作");
        }
        Map<String, Object> paramList = new HashMap<>();
        //AZURE_EMBEDDING_ADA_002本身就只支持单词句子的输入，所以对于列表类型，外面调用的时候进行特殊处理
        paramList.put("input", chunkTextList);

        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();

        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");

        //KDBOS 添加回调地址 埋点地址
        contextMap.put("notify_ms_cloudid", "ai");
        contextMap.put("notify_ms_appid", "gai");
        contextMap.put("notify_ms_service_name", "GaiCallBackService");
        contextMap.put("notify_ms_method_name", "embeddingNotify");

        //执行KD的异步调用的AICC接口:asyncService
        logger.info("用户({})开始调用Embedding {} 服务", userName, "asyncService", JSON.toJSON(paramList));
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService",
                new Object[]{contextMap, llm.getNumber(), JSON.toJSON(paramList).toString()});
        logger.info("用户({})开始调用Embedding {} 异步服务执行结果 {} ，耗时 {}", userName, "asyncService", JSON.toJSON(result), (System.currentTimeMillis() - start));
        //{id={要存入任务记录的id}, message=错误信息, result=AI服务方的要返回的内容, errorCode=错误码}

        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");

        // Error handling matches the synchronous path; only the message text differs.
        if (!Errors.OK.getCode().equals(errorCode)) {
            throw new KDBizException("embedding异步接口调用出错(" + errorCode + "):" + errMessage);
        }

        return new Result2User(errorCode, errMessage, taskId, result.get("result"));
    }
}
