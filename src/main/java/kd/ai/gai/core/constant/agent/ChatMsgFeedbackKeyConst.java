/*
 * Holds the same three keys and values as FeedbackKeyConst: chatmessageid, type and content.
 */
package kd.ai.gai.core.constant.agent;

public class ChatMsgFeedbackKeyConst {

    public static final String CHAT_MESSAGE_ID = "chatmessageid";
    public static final String TYPE = "type";
    public static final String CONTENT = "content";

}
