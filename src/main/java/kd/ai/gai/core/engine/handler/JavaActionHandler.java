/*
 * Runs a flow node's Java plugin action and stores the returned string map as that node's output
 * in FlowCacheData. System operations go to a local SysOperateHandler. Other operations go through
 * DispatchServiceHelper to the app's IGPTService, and front operations also pass the page id as
 * the first parameter. A front operation that returns actionresult while an assistant page exists
 * caches the result and a ForwardMessage in that page's cache and pushes a forward over WebSocket.
 * It then marks the result as a callback, and callback later hands the message to
 * FlowNextHandler.callBack.
 */
package kd.ai.gai.core.engine.handler;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class JavaActionHandler implements IMessageHandler<JavaActionMessage>, IActionCallBack<ForwardMessage> {
    private static final Log log = LogFactory.getLog(JavaActionHandler.class);

    @Override
    public Result process(Context context, JavaActionMessage message) {
        // Compares the trimmed class name with SysOperateHandler's fully qualified name.
        if (isSysOperation(message)) {
            Map<String, String> bizResult = callSysOperation(message);
            FlowCacheData.setFlowNodeData(context.getChatSessionId(), message.getFlowId(), message.getNodeId(), bizResult);
            return new Result(Errors.OK);
        }

        if (message.isFrontOperation()) {
            Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                    new Object[]{message.getPageId(), message.getActionName(), message.getParams()});
            String actionResultStr = bizResult.get("actionresult");
            Result result = new Result(Errors.OK);
            // Without actionresult, or without an assistant page, no forward is pushed and the
            // flow continues at once.
            if (StringUtils.isEmpty(actionResultStr)) {
                log.warn("前端业务操作没有返回actionresult。 {}", JsonUtil.toJson(message));
            } else if (context.getAssistantPageId()!=null) {
                PageCache pageCache = new PageCache(context.getAssistantPageId());
                // Both cache keys carry the chat session id, keeping entries for different
                // sessions on the same assistant page apart.
                String actionKey = "action_result_" + context.getChatSessionId();
                pageCache.put(actionKey, actionResultStr);

                ForwardMessage forwardMessage = new ForwardMessage();
                forwardMessage.setChatSessionId(message.getChatSessionId());
                forwardMessage.setFlowId(message.getFlowId());
                forwardMessage.setNodeId(message.getNodeId());
                String forwardMessageKey = "forwardMessage_" + context.getChatSessionId();
                pageCache.put(forwardMessageKey, JsonUtil.toJson(forwardMessage));

                String assistantPageId=context.getAssistantPageId();
                WebSocketService.pushForward(null, assistantPageId, context.getRootPageId(),
                        context.getGlobalSessionId(), message.getChatSessionId(),ForwardType.javaAction, actionKey, forwardMessageKey);
                result.setCallback(true);
            }
            // The output is stored before returning, so it is already cached when a callback
            // resumes the flow.
            FlowCacheData.setFlowNodeData(context.getChatSessionId(), message.getFlowId(), message.getNodeId(), bizResult);
            return result;
        }

        Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                new Object[]{message.getActionName(), message.getParams()});
        FlowCacheData.setFlowNodeData(context.getChatSessionId(), message.getFlowId(), message.getNodeId(), bizResult);

        return new Result(Errors.OK);
    }


    public Map<String, String> callSysOperation(JavaActionMessage message) {
        SysOperateHandler sysOperateHandler = new SysOperateHandler();
        return sysOperateHandler.invokeAction(message.getActionName(), message.getParams());
    }

    private boolean isSysOperation(JavaActionMessage message) {
        return message.getClassName().trim().equals(SysOperateHandler.class.getName());
    }

    @Override
    public void callback(ForwardMessage callbackMessage) {
        FlowNextHandler.callBack(callbackMessage);
    }

    /**
     * Restores the session's request context before the remote call. A return value that is not a
     * Map is logged and replaced by an empty map, leaving the node with no output variables.
     */
    public Map<String, String> callAction(Context context, String appId, String className, Object[] bizParams) {
        FlowCacheData.restoreRequestContext(context.getChatSessionId());
        Object ret = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction", new Object[]{className, "invokeAction", bizParams});
        if (ret instanceof Map) {
            return (Map<String, String>) ret;
        }

        log.error("{} : {} 调用返回类型不是Map<String,String>, 返回值: {} ", appId, className, ret);
        return Collections.emptyMap();
    }
}
