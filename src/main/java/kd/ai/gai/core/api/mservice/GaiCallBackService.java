/*
 * Receives asynchronous callback notifications as maps and forwards them. llmNotify converts the
 * whole map into an LLMSplitMessage for HandlerFactory.callback. embeddingNotify picks id,
 * errCode, errMsg and result out of the map into a Result2User for EmbeddingHandler.callback.
 */
package kd.ai.gai.core.api.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.handler.EmbeddingHandler;
import kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 微服务 ai/gai GaiCallBackService：AICC 异步调用的回调入口。
 * 通知内容 {id, status, result, errCode, errMsg, stream, streamSeqNO}。
 */
public class GaiCallBackService {

    private static final Log logger = LogFactory.getLog(GaiCallBackService.class);

    /**
     * 大模型结果回调，每个流式片段一次，交给 MessageSplitHandler。通知的键即 LLMSplitMessage 的属性。
     */
    public void llmNotify(Map<String, Object> notify) {
        HandlerFactory.callback(new JSONObject(notify).toJavaObject(LLMSplitMessage.class));
    }

    /**
     * 向量化结果回调，交给 EmbeddingHandler。
     */
    public void embeddingNotify(Map<String, Object> notify) {
        JSONObject json = new JSONObject(notify);
        // Only id and errCode are logged, which keeps the possibly large result out of the log.
        logger.info("embedding回调，taskId({}), errCode({})", json.getString("id"), json.getString("errCode"));
        // The constructor takes errCode, errMsg, id and result in that order. result is read with
        // getString, so a non-string value arrives as its text.
        EmbeddingHandler.callback(new Result2User(json.getString("errCode"), json.getString("errMsg"),
                json.getString("id"), json.getString("result")));
    }
}
