/*
 * Pushes view updates to a browser root page through the platform push service. Each public push
 * method asks ResultVoHelper for a result map describing one kind of event, such as a stream
 * chunk, stream end, error, waiting state, config change or identified skill. It then hands that
 * map to push2RootPage. push2RootPage wraps the map in nested command maps: an update action on a
 * control key, inside a sendDynamicFormAction aimed at the page. It serialises the outer command
 * as a one-element JSON array and pushes it to the root page. It also sets the global session id
 * on the current RequestContext, so the calling thread's context changes as a side effect.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.util.StringUtils;

public class WebSocketService {
    /**
     * Every member is static, and the private constructor stops instances from being made.
     */
    private WebSocketService() {
    }

    /**
     * 推送主页
     */
    public static void push2RootPage(String k, String pageId, String rootPageId, String globalSessionId, Map<String, Object> resultVoMap) {
        // Only returns early when both ids are null. If just one is null, the message is still
        // built and pushed, with the null carried in the pageId argument or as the root page
        // target.
        if (pageId == null && rootPageId == null) {
            return;
        }
        //view 组件
        List<Map<String, Object>> commands = new ArrayList<>();

        List<Map<String, Object>> subList = new ArrayList<>();
        Map<String, Object> subCom = new HashMap<>();
        // The control key falls back to "gpt_gai" when k is null or empty. The built result map
        // becomes the value for that key.
        subCom.put("k", StringUtils.isEmpty(k) ? "gpt_gai" : k);
        subCom.put("v", resultVoMap);
        subList.add(subCom);
        Map<String, Object> command1 = new HashMap<>();

        // Inner action "u" with payload p, a list holding the single key/value pair. The action
        // code is stored as a char, not a String.
        command1.put("a", 'u');
        command1.put("p", subList);
        commands.add(command1);

        Map<String, Object> arg = new HashMap<>();
        arg.put("pageId", pageId);
        arg.put("actions", commands);

        // The outer command tells the client to run the inner actions on the form named by pageId.
        // Its payload is a one-element list holding that argument map.
        Map<String, Object> commandMain = new HashMap<>();
        commandMain.put("a", "sendDynamicFormAction");
        commandMain.put("p", Collections.singletonList(arg));

        // Sets the session id on the thread's RequestContext before pushing. It stays set after
        // this method returns.
        RequestContext.get().setGlobalSessionId(globalSessionId);
        // Without circular-reference detection, fastjson writes repeated references in full
        // instead of $ref placeholders. The pushed text has the shape
        // [{"a":"sendDynamicFormAction","p":[{"pageId":…,"actions":[{"a":"u","p":[{"k":key,"v":resultVoMap}]}]}]}].
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootPageId,
                JSON.toJSONString(Collections.singleton(commandMain), SerializerFeature.DisableCircularReferenceDetect));
        PushServiceHelper.push(message);
    }

    /**
     * 推送数据到前端流式问答
     * @param k message key
     */
    public static void pushStreamChat(String k, String pageId, String rootPageId, String globalSessionId, String chatSessionId, String taskId, String flowId, int index, String chat, boolean mergeLastMessageCard) {
        // The streaming variant passes true as the first buildChat flag and forwards flowId, the
        // chunk index and mergeLastMessageCard.
        Map<String, Object> resultVoMap = ResultVoHelper.buildChat(true, chatSessionId, taskId, flowId, index, chat, mergeLastMessageCard);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);
    }

    /**
     * 推送数据到前端
     * @param k message key
     */
    public static void pushChat(String k, String pageId, String taskId, String rootPageId, String globalSessionId, String chatSessionId, String chat) {
        // The parameter order differs from the other methods: taskId comes before rootPageId. The
        // call passes false as the first flag, index 0, no flowId and mergeLastMessageCard false.
        Map<String, Object> resultVoMap = ResultVoHelper.buildChat(false, chatSessionId, taskId, 0, chat, false);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);
    }

    /**
     * 通知前端流式输出完成
     * @param k message key
     */
    public static void pushStreamDown(String k, String pageId, String rootPageId, String globalSessionId, String chatSessionId, String taskId, String flowId, String chatMsgJustRecord, String messageId) {
        // chatMsgJustRecord and messageId go to buildStreamDone along with the session, task and
        // flow ids.
        Map<String, Object> resultVoMap = ResultVoHelper.buildStreamDone(chatSessionId, taskId, flowId, chatMsgJustRecord, messageId);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);
    }

    /**
     * 通知前端=多消息
     * @param k message key
     */
    public static void pushMultiMsg(String k, String pageId, String rootPageId, String globalSessionId, String chatSessionId, boolean replaceLast, List<MsgNodeMessage.MessageElement> messageElementList, String messageId) {
        // replaceLast and the element list are passed through to buildMultiMsg unchanged.
        Map<String, Object> resultVoMap = ResultVoHelper.buildMultiMsg(chatSessionId, replaceLast, messageElementList, messageId);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);
    }

    /**
     * 通知前端 转发内容
     * @param k message key
     */
    public static void pushForward(String k, String pageId, String rootPageId, String globalSessionId, String chatSessionId, ForwardType type, String actionKey, String forwardMsgKey) {
        Map<String, Object> resultVoMap = ResultVoHelper.buildForward(chatSessionId, type, actionKey, forwardMsgKey);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);
    }

    /**
     * 异常信息推送到前端
     * @param k message key
     */
    public static void pushErrMsg(String k, String pageId, String rootPageId, String globalSessionId, String code, String msg, String chatSessionId) {
        // Only the code, message and chat session id reach the payload. Routing uses the same page
        // ids as every other push.
        Map<String, Object> resultVoMap = ResultVoHelper.buildErrMsg(code, msg, chatSessionId);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);

    }

    /**
     * Takes the same arguments as pushErrMsg but builds the payload with buildFakeErrMsg instead
     * of buildErrMsg.
     */
    public static void pushFakeOk(String k, String pageId, String rootPageId, String globalSessionId, String code, String msg, String chatSessionId) {
        Map<String, Object> resultVoMap = ResultVoHelper.buildFakeErrMsg(code, msg, chatSessionId);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);

    }

    /**
     * 通知前端等待中
     * @param k message key
     */
    public static void pushWaiting(String k, String pageId, String rootPageId, String globalSessionId, long flowId, String taskId, String chatSessionId) {
        // flowId is a long here, whereas the streaming methods take it as a String.
        Map<String, Object> resultVoMap = ResultVoHelper.buildWaiting(flowId, taskId, chatSessionId);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);

    }

    /**
     * 通知前端等待完成
     * @param k message key
     */
    public static void pushWaitingDone(String k, String pageId, String rootPageId, String globalSessionId, String chatSessionId) {
        Map<String, Object> resultVoMap = ResultVoHelper.buildWaitingDone(chatSessionId);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);
    }

    /**
     * 通知前端 变更配置
     * @param k message key
     */
    public static void pushChangeConfig(String k, String pageId, String rootPageId, String globalSessionId, GaiInitConfig gaiInitConfig) {
        Map<String, Object> resultVoMap = ResultVoHelper.buildChangeConfig(gaiInitConfig);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);
    }

    public static void pushResult(String k, String pageId, String rootPageId, String globalSessionId, String resultActionType, Object data) {
        // A generic push: resultActionType and an arbitrary data object go to buildResult.
        Map<String, Object> resultVoMap = ResultVoHelper.buildResult(resultActionType, data);
        push2RootPage(k, pageId, rootPageId, globalSessionId, resultVoMap);
    }


    /**
     * 推送对话底部内容到前端
     * @param k message key
     */
    public static void pushChatBottom(String k, String pageId, String rootPageId, String globalSessionId, ContextData contextData) {
        // Builds the chat-bottom payload from the whole ContextData object.
        Map<String, Object> contextMsg = ResultVoHelper.buildChatBottom(contextData);
        push2RootPage(k, pageId, rootPageId, globalSessionId, contextMsg);
    }

    public static void pushIdentifySkill(String k, String pageId, String rootPageId, String globalSessionId, String skillId) {
        // Sends only the skill id, wrapped by buildIdentifySkill.
        Map<String, Object> contextMsg = ResultVoHelper.buildIdentifySkill(skillId);
        push2RootPage(k, pageId, rootPageId, globalSessionId, contextMsg);
    }
}
