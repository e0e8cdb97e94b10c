/*
 * Builds the response maps returned for chat actions: every public method creates one ActionVO,
 * sets its ResultActionType and payload, and puts it as the only element of an immutable singleton
 * list under the actionList key of a new mutable HashMap. Most builders also stamp "time" with the
 * current epoch milliseconds as a String, but some store it as a Long, put it inside the payload,
 * or leave it out, so a reader of these maps should not assume one shape. All methods are static,
 * keep no state and can be called in any order.
 */
package kd.ai.gai.core.domain.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.bos.exception.ErrorCode;

public class ResultVoHelper {
    /**
     * Key under which every result map holds its single-action list.
     */
    private static final String ACTION_LIST = "actionList";
    /**
     * Key set only by buildResult, carrying a new random UUID per call.
     */
    private static final String REQUEST_ID = "requestId";

    /**
     * The GaiInitConfig itself is the payload; time is the String form of the current
     * milliseconds.
     */
    public static Map<String, Object> buildInitial(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.initial);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("time", System.currentTimeMillis() + "");
        dataMap.put(ACTION_LIST, Collections.singletonList(actionVO));
        return dataMap;
    }

    /**
     * Payload is an immutable empty list; unlike most builders, "time" is stored here as a Long,
     * not a String.
     */
    public static Map<String, Object> buildPreSaveSkillList() {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.preSaveSkillList);
        actionVO.setData(Collections.emptyList());
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        map.put("time", System.currentTimeMillis());
        return map;
    }

    /**
     * Non-streaming chat message with only id, stream=false and the text set; index, taskId,
     * flowId and concatLast keep whatever defaults ChatData has.
     */
    public static Map<String, Object> buildTips(String chatId, String tips) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.chat);
        ChatData chatData = new ChatData();
        chatData.setId(chatId);
        chatData.setStream(false);
        chatData.setMessage(tips);
        actionVO.setData(chatData);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("time", System.currentTimeMillis() + "");
        dataMap.put(ACTION_LIST, Collections.singletonList(actionVO));
        return dataMap;
    }

    /**
     * Overload that forwards with flowId fixed to "0", for callers that have no flow id.
     */
    public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId,
            int index, String chatMessage, boolean concat) {
        return buildChat(stream, chatId, taskId, "0", index, chatMessage, concat);
    }

    /**
     * Fills every ChatData field, in contrast to buildTips; concat is written to concatLast.
     */
    public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId,
            String flowId, int index, String chatMessage, boolean concat) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.chat);
        ChatData chatData = new ChatData();
        chatData.setMessage(chatMessage);
        chatData.setConcatLast(concat);
        chatData.setId(chatId);
        chatData.setIndex(index);
        chatData.setTaskId(taskId);
        chatData.setFlowId(flowId);
        chatData.setStream(stream);
        actionVO.setData(chatData);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * The payload is a plain map rather than a ChatData, and the "time" stamp sits inside it, so
     * the outer map has no time key; replaceLast is a Boolean and may be stored as null.
     */
    public static Map<String, Object> buildMultiMsg(String chatSessionId, Boolean replaceLast,
            List<MsgNodeMessage.MessageElement> messageElementList, String messageId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.multiMsg);// 支持多种消息
        Map<String, Object> data = new HashMap<>();

        data.put("id", chatSessionId);

        data.put("replaceLast", replaceLast);

        data.put("msgList", messageElementList);

        data.put("time", System.currentTimeMillis() + "");

        data.put("messageId", messageId);

        actionVO.setData(data);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Arguments arrive as (llm, llmStyle, promptTemplate) while GetChatInfoData's constructor
     * takes (llm, promptTemplate, llmStyle), so the call reorders them; no time key is added.
     */
    public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle,
            String promptTemplate) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.getChatInfo);
        GetChatInfoData chatData = new GetChatInfoData(llm, promptTemplate, llmStyle);
        actionVO.setData(chatData);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * A null varMap becomes an empty HashMap so the action always carries a map; a non-null map is
     * stored as passed, not copied.
     */
    public static Map<String, Object> buildInjectInfo(Map<String, String> varMap) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.injectInfo);
        actionVO.setData(varMap == null ? new HashMap<>() : varMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * type.toString() turns the forward type into a String for the payload; a null type throws
     * NullPointerException here.
     */
    public static Map<String, Object> buildForward(String chatSessionId, ForwardType type,
            String actionKey, String forwardMsgKey) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.forward);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("type", type.toString());
        dataMap.put("actionKey", actionKey);
        dataMap.put("forwardMsgKey", forwardMsgKey);
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Delegates with the ErrorCode's code and message, so both overloads yield the same shape;
     * error must be non-null.
     */
    public static Map<String, Object> buildErrMsg(ErrorCode error, String chatSessionId) {
        return buildErrMsg(error.getCode(), error.getMessage(), chatSessionId);
    }

    /**
     * Code, description and the time stamp all go inside the payload map, so the outer map carries
     * only actionList.
     */
    public static Map<String, Object> buildErrMsg(String code, String msg, String chatSessionId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.error);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("code", code);
        dataMap.put("desc", msg);
        dataMap.put("time", System.currentTimeMillis() + "");
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Same payload as buildErrMsg, but typed fakeOk instead of error, so only the action type
     * tells the two apart.
     */
    public static Map<String, Object> buildFakeErrMsg(String code, String msg,
            String chatSessionId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.fakeOk);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("code", code);
        dataMap.put("desc", msg);
        dataMap.put("time", System.currentTimeMillis() + "");
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * flowId arrives as a long and is stored via String.valueOf, so the payload holds only
     * Strings, e.g. 42 becomes "42".
     */
    public static Map<String, Object> buildWaiting(long flowId, String taskId, String chatSessionId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.waiting);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("flowId", String.valueOf(flowId));
        dataMap.put("taskId", taskId);
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * The payload carries only the session id.
     */
    public static Map<String, Object> buildWaitingDone(String chatSessionId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.waitingDone);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Same shape as buildInitial, typed changeConfig instead of initial.
     */
    public static Map<String, Object> buildChangeConfig(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.changeConfig);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }
    public static Map<String, Object> buildStreamDone(String chatId,String taskId,String flowId,String chatMsgJustRecord,String messageId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.streamDone);
        // Double-brace initialization creates an anonymous HashMap subclass holding id, taskId,
        // flowId and messageId.
        actionVO.setData(new HashMap<String, String>() {{
            put("id", chatId);
            put("taskId", taskId);
            put("flowId", flowId);
            put("messageId", messageId);
        }});
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }
    /**
     * Opening counterpart of buildStreamDone, with the same keys except messageId.
     */
    public static Map<String, Object> buildStreamStart(String chatId,String taskId,String flowId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.streamStart);
        actionVO.setData(new HashMap<String, String>() {{
            put("id", chatId);
            put("taskId", taskId);
            put("flowId", flowId);
        }});
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * The skill list is stored as passed; as in buildPreSaveSkillList, "time" is a Long here.
     */
    public static Map<String, Object> buildProcessList(List<Skill> skillList) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.processList);
        actionVO.setData(skillList);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis());
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * The ContextData itself is the payload of the chatBottom action.
     */
    public static Map<String, Object> buildChatBottom(ContextData contextData) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.chatBottom);
        actionVO.setData(contextData);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Same shape as buildInitial, typed userAgree.
     */
    public static Map<String, Object> buildUserAgree(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.userAgree);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * The type name must match a ResultActionType constant exactly, because Enum.valueOf throws
     * IllegalArgumentException otherwise and NullPointerException for null, e.g. "chat" resolves
     * to ResultActionType.chat. This is the only builder that adds requestId.
     */
    public static Map<String, Object> buildResult(String resultActionType, Object data) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.valueOf(resultActionType));
        actionVO.setData(data);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        map.put(REQUEST_ID, UUID.randomUUID().toString());
        return map;

    }

    /**
     * The skill id String itself is the payload.
     */
    public static Map<String, Object> buildIdentifySkill(String skillId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.identifySkill);
        actionVO.setData(skillId);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

}
