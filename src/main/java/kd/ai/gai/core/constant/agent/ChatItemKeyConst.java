/*
 * Three lowercase field keys for a chat item: chatinfoid, type and time.
 */
package kd.ai.gai.core.constant.agent;

public class ChatItemKeyConst {

    public static final String CHAT_INFO_ID = "chatinfoid";
    public static final String TYPE = "type";
    public static final String TIME = "time";
}
