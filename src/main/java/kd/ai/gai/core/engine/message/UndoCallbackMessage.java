package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * 请求回退
 */
public class UndoCallbackMessage extends ActionCallbackMessage {
}
