/*
 * Declares a handler for ConfirmMessage and a callback for ConfirmCallbackMessage; as written,
 * process returns null and callback does nothing.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ConfirmCallbackMessage;
import kd.ai.gai.core.engine.message.ConfirmMessage;

public class ConfirmHandler implements IMessageHandler<ConfirmMessage>, IActionCallBack<ConfirmCallbackMessage> {
    @Override
    public Result process(Context context, ConfirmMessage message) {
        return null;
    }

    @Override
    public void callback(ConfirmCallbackMessage callbackMessage) {
    }
}
