/*
 * Serves as both the message handler and the callback for undo. process returns null, and callback
 * does nothing with the message it receives.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.UndoCallbackMessage;
import kd.ai.gai.core.engine.message.UndoMessage;

/**
 * 回退的消息处理
 *
 */
public class UndoHandler implements IMessageHandler<UndoMessage>,
  IActionCallBack<UndoCallbackMessage> {

  @Override
  public Result process(Context context, UndoMessage message) {
    return null;
  }

  @Override
  public void callback(UndoCallbackMessage callbackMessage) {

  }
}
