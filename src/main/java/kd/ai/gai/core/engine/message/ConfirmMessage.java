/*
 * A marker Message subclass with no fields of its own; only its type tells it apart.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

public class ConfirmMessage extends Message {
}
