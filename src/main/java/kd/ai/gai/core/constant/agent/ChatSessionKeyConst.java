/*
 * Four chat-session field keys; ASSISTANT_ID here is "assistantid", unlike the camelCase
 * "assistantId" in AgentConstants.
 */
package kd.ai.gai.core.constant.agent;

public class ChatSessionKeyConst {

    public static final String CREATOR = "creator";
    public static final String ASSISTANT_ID = "assistantid";
    public static final String CHAT_SESSION_ID = "chatsessionid";
    public static final String LAST_MESSAGE_TIME = "lastmessagetime";
}
