/*
 * Same names and values as ChatMsgFeedbackKeyConst, so either class yields identical strings.
 */
package kd.ai.gai.core.constant.agent;

public class FeedbackKeyConst {

    public static final String CHAT_MESSAGE_ID = "chatmessageid";
    public static final String TYPE = "type";
    public static final String CONTENT = "content";

}
