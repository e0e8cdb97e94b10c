/*
 * A marker callback message with no fields beyond those of ActionCallbackMessage.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.ActionCallbackMessage;

public class ForwardMessage extends ActionCallbackMessage {
}
