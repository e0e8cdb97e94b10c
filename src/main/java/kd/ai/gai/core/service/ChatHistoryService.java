package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对话历史：每个会话一条 gai_chat_info，每句话一条 gai_chat_item（type 0 用户，1 助手）。
 * 读出时每句话一条历史消息，按保存顺序。
 */
public class ChatHistoryService {

    private static final String CHAT_INFO = "gai_chat_info";
    private static final String CHAT_ITEM = "gai_chat_item";

    private static final int USER = ChatMessageTypeEnum.USER.getId().intValue();
    private static final int ASSISTANT = ChatMessageTypeEnum.ASSISTANT.getId().intValue();

    /**
     * Appends the items to the session's history, in the given order. promptId 0 means the item
     * does not belong to a prompt (agent chat).
     */
    public static void save(String chatSessionId, long promptId, List<ChatItem> items) {
        if (chatSessionId == null || items == null || items.isEmpty()) {
            return;
        }
        long chatInfoId = getOrCreateChatInfoId(chatSessionId);
        long now = System.currentTimeMillis();
        List<DynamicObject> rows = new ArrayList<>(items.size());
        for (ChatItem item : items) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CHAT_ITEM);
            row.set("chatinfoid", chatInfoId);
            row.set("promptid", promptId);
            row.set("type", item.getType());
            row.set("content_tag", item.getContent());
            row.set("time", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * The last count rounds of the session under this prompt, oldest first.
     */
    public static List<UserHistoryMessage> getPromptHistory(String chatSessionId, int count, long promptId) {
        if (count <= 0) {
            return new ArrayList<>();
        }
        return lastRounds(loadItems(chatSessionId, new QFilter("promptid", "=", promptId)), count);
    }

    /**
     * The last count rounds of the whole session (all prompts and agent chats), oldest first.
     */
    public static UserHistoryMessage[] getByChatSessionId(int count, String chatSessionId) {
        if (count <= 0) {
            return new UserHistoryMessage[0];
        }
        return lastRounds(loadItems(chatSessionId, null), count).toArray(new UserHistoryMessage[0]);
    }

    // synchronized so that two saves of a new session make one chat info
    private static synchronized long getOrCreateChatInfoId(String chatSessionId) {
        DynamicObject info = findChatInfo(chatSessionId);
        if (info != null) {
            return info.getLong("id");
        }
        DynamicObject newInfo = BusinessDataServiceHelper.newDynamicObject(CHAT_INFO);
        newInfo.set("chatsessionid", chatSessionId);
        newInfo.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{newInfo});
        return newInfo.getLong("id");
    }

    private static DynamicObject findChatInfo(String chatSessionId) {
        return QueryServiceHelper.queryOne(CHAT_INFO, "id", new QFilter("chatsessionid", "=", chatSessionId).toArray());
    }

    // user and assistant items of the session, in the order they were saved
    private static DynamicObjectCollection loadItems(String chatSessionId, QFilter extra) {
        DynamicObject info = chatSessionId == null ? null : findChatInfo(chatSessionId);
        if (info == null) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("chatinfoid", "=", info.getLong("id"))
                .and("type", "in", Arrays.asList(USER, ASSISTANT));
        if (extra != null) {
            filter.and(extra);
        }
        return QueryServiceHelper.query(CHAT_ITEM, "id,type,content_tag", filter.toArray(), "id asc");
    }

    /**
     * One history message per item (user or assistant text), oldest first; a round is a user
     * item and its reply, so count rounds are the last 2 * count items.
     */
    private static List<UserHistoryMessage> lastRounds(DynamicObjectCollection items, int count) {
        List<UserHistoryMessage> messages = new ArrayList<>();
        for (DynamicObject item : items.subList(Math.max(0, items.size() - 2 * count), items.size())) {
            UserHistoryMessage message = new UserHistoryMessage();
            if (item.getInt("type") == USER) {
                message.setUser(item.getString("content_tag"));
            } else {
                message.setAssistant(item.getString("content_tag"));
            }
            messages.add(message);
        }
        return messages;
    }
}
