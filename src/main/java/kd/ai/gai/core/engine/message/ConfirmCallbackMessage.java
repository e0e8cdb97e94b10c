package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * 等待用户确认
 */
public class ConfirmCallbackMessage extends ActionCallbackMessage {
}
