/*
 * Pushes the model results of a prompt test to the playground page over WebSocket and saves trace
 * logs for them. Page and session ids come from the flow context cached for the chat session. An
 * error code other than OK ends handling after an error push. Otherwise, stream fragments, the
 * stream end and whole responses each get their own push, and each successful path ends by sending
 * the bottom message with the citation files.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.util.StringUtils;

/**
 * Prompt测试场景的消息处理
 */
public class PromptTestHandler implements IActionCallBack<PromptTestCallbackMessage> {
    @Override
    public void callback(PromptTestCallbackMessage callbackMessage) {
        String chatSessionId = callbackMessage.getChatSessionId();

        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        String assistantPageId = context.getAssistantPageId();
        String rootPageId = context.getRootPageId();
        String globalSessionId = context.getGlobalSessionId();
        String taskId = callbackMessage.getTaskId();
        // Pushes here use a fixed flow id of "0", while the bottom message below uses the
        // callback's own flow id.
        String flowId = "0";
        // The error path returns before the bottom message, so a failed test sends only the error
        // push and its log.
        if (!Errors.OK.getCode().equals(callbackMessage.getErrCode())) {
            WebSocketService.pushErrMsg("gai_gpt_playground", assistantPageId, rootPageId, globalSessionId,
                    callbackMessage.getErrCode(), callbackMessage.getErrMsg(), context.getChatSessionId());
            // 保存日志
            TraceUtil.saveAsyncLLMLog(context, callbackMessage);
            return;
        }

        String llmValue = callbackMessage.getLlmValue();
        if (callbackMessage.isStream()) {
            // At the end of a stream, a non-empty final value is first pushed as a last fragment,
            // and then the done signal is sent carrying the same value.
            if (callbackMessage.isEnd()) {
                // 消息结束
                if (StringUtils.isNotEmpty(llmValue)) {
                    WebSocketService.pushStreamChat("gai_gpt_playground", assistantPageId, rootPageId, globalSessionId,
                            chatSessionId, taskId, flowId, callbackMessage.getSeqNo(), llmValue, false);
                }

                // 推送chat 结束
                WebSocketService.pushStreamDown("gai_gpt_playground", assistantPageId, rootPageId, globalSessionId,
                        chatSessionId, taskId, flowId, callbackMessage.getLlmValue(), "");

                // 保存日志
                TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
            } else {
                // 流式消息
                WebSocketService.pushStreamChat("gai_gpt_playground", assistantPageId, rootPageId, globalSessionId,
                        chatSessionId, taskId, flowId, callbackMessage.getSeqNo(), llmValue, false);

                // 保存日志
                TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
            }
        } else {
            // A non-streaming result is pushed once as a complete chat message, with no done
            // signal.
            WebSocketService.pushChat("gai_gpt_playground", assistantPageId, taskId, rootPageId, globalSessionId, chatSessionId, llmValue);
            // 保存日志
            TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
        }
        LLMActionHandler.sendChatBottomMsg(context, "gai_gpt_playground", assistantPageId, rootPageId, globalSessionId, chatSessionId, taskId, callbackMessage.getFlowId() + "", "参考文件", callbackMessage.getCitationInfos());

    }
}
