/*
 * Delivers an asynchronous model result back to the calling microservice and then records it in
 * the trace log. The callback message carries the target app, cloud, service and method.
 * MserviceResultHelper turns the message into a response map, which is passed as the single
 * argument of the dispatched call. The cloud id picks the dispatch route, and the session's flow
 * context is looked up afterwards for logging.
 */
package kd.ai.gai.core.engine.handler;

import java.util.Map;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 微服务异步回调微服务
 */
public class MserviceLLMHandler implements IActionCallBack<MserviceLLMCallbackMessage> {
    private final static Log logger = LogFactory.getLog(MserviceLLMHandler.class);

    /**
     * Cloud ids are compared case-insensitively, so values such as "BOS" or "Isv" also match.
     */
    private final static String BOS_DOMAIN = "bos";
    private final static String ISV_DOMAIN = "isv";
    @Override
    public void callback(MserviceLLMCallbackMessage callbackMessage) {
        logger.info(String.format("微服务异步回调业务,接收 llm 返回结果：%s", SerializationUtils.toJsonString(callbackMessage)));
        String appId = callbackMessage.getAppId();
        String cloudId = callbackMessage.getCloudId();
        String serviceName = callbackMessage.getServiceName();
        String methodName = callbackMessage.getMethodName();

        Map<String, Object> response = MserviceResultHelper.buildCallMsg(callbackMessage);
        logger.info(String.format("微服务异步回调业务,响应结果：%s", SerializationUtils.toJsonString(response)));
        // 调用业务服务
        if (BOS_DOMAIN.equalsIgnoreCase(cloudId)) {
            DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, new Object[] {response});
            logger.info("回调bos:{}平台成功", appId);
        } else if (ISV_DOMAIN.equalsIgnoreCase(cloudId)) {
            String prefix = callbackMessage.getFactoryQualifiedPrefix();
            DispatchServiceHelper.invokeService(prefix, appId, serviceName, methodName, new Object[] {response});
            logger.info("回调isv:{}成功", prefix);
        } else {
            DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[] {response});
            logger.info("回调业务:{}成功", appId);
        }

        // Logging follows the dispatch, so if the invoked service throws, no trace log is saved.
        String chatSessionId = callbackMessage.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        // 保存日志
        TraceUtil.saveMserviceStreamAsyncLLMLog(context, callbackMessage);
    }
}
