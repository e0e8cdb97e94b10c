/*
 * Bridges API-style LLM requests to the general LLM handler and turns each asynchronous reply into
 * a cache entry. process repackages the APILLMMessage as an LLMMessage that carries an
 * APICallbackMessage holding the chat session id, and runs it through HandlerFactory. callback
 * receives APICallbackMessage replies and numbers each with a per-task counter. It stores each
 * reply as JSON in GaiCache under a key built from the task id and that number, then saves a log
 * against the session's Context.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.ai.gai.core.cache.GaiCache;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.APILLMData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.APICallbackMessage;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class APILLMHandler implements IMessageHandler<APILLMMessage>, IActionCallBack<APICallbackMessage> {

    private static final Log logger = LogFactory.getLog(APILLMHandler.class);

    @Override
    public void callback(APICallbackMessage message) {
        logger.info(String.format("【GPT提示-OpenApi服务】API回调，回调信息：%s ", JSON.toJSONString(message)));
        String chatSessionId = message.getChatSessionId();
        String taskId = message.getTaskId();
        // The sequence number goes both into the payload and into the cache key, so each reply of
        // a task is stored under its task id plus its own number.
        long seqNo = GaiCache.counter(taskId);
        //转换引用消息的对象
        List<KnowledgeCitationData> citationInfos = message.getCitationInfos();
        // Citations become API reference objects and are then serialized to a JSON string inside
        // APILLMData, so the cached entry carries its references as text.
        List<APIReferenceData> apiReferenceData = KnowledgeCitationHelper.boxCitationInfoToAPIService(citationInfos);
        APILLMData tmp = new APILLMData(message.getTaskId(),
                message.getErrCode(),
                message.getErrMsg(),
                seqNo,
                message.isStream(),
                message.isEnd(),
                message.getLlmValue(),
                JsonUtil.toJson(apiReferenceData));
        String key = GaiCache.buildOpenApiKey(taskId, seqNo);
        String jsObj = JSON.toJSONString(tmp);
        GaiCache.put(key, jsObj);
        logger.info(String.format("【GPT提示-OpenApi服务】API回调,写入：chatSessionId :%s, 计数器：%s, key:%s ,msg: %s",
                chatSessionId, seqNo, key, jsObj));
        // 存储消息日志
        Context context = FlowCacheData.getContext(chatSessionId);
        TraceUtil.saveIfStreamAsyncLLMLog(context, message);
    }

    @Override
    public Result process(Context context, APILLMMessage message) {
        // Only the chat session id is set here; callback uses a message's chat session id to find
        // the Context for logging.
        APICallbackMessage callbackMessage = new APICallbackMessage();
        callbackMessage.setChatSessionId(context.getChatSessionId());
        LLMMessage m = new LLMMessage();
        m.setCallbackMessage(callbackMessage);
        m.setUserInput(message.getUserInput());
        m.setPromptId(message.getPromptId());
        m.setStream(message.isStream());
        m.setParamMap(message.getParamMap());

        m.setRepoIdList(message.getRepoIdList());
        m.setUseKnowledgeTopK(message.getUseKnowledgeTopK());
        Result result = HandlerFactory.runHandler(context, m);
        // Set to true after the inner handler returns, whatever flag that handler's result had.
        result.setCallback(true);
        return result;
    }


}
