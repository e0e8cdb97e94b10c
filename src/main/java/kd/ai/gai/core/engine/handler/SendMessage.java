/*
 * Static helpers that push either an error or a fake OK message to the chat page, taking the page
 * and session ids from the context.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.exception.ErrorCode;

public class SendMessage {
    private SendMessage() {
    }

    public static void sendErr(Context context, ErrorCode error) {
        WebSocketService.pushErrMsg(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), error.getCode(), error.getMessage(), context.getChatSessionId());
    }

    /**
     * The fake OK push always carries code "0" together with the given text.
     */
    public static void sendFakeOkMsg(Context context, String chatMsg) {
        WebSocketService.pushFakeOk(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), "0", chatMsg, context.getChatSessionId());
    }
}
