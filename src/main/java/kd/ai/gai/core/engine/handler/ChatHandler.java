/*
 * Routes a user chat turn either straight to a chosen skill or through an LLM prompt that
 * classifies it, then handles the LLM reply. process saves the user message, caches the Context in
 * FlowCacheData under the chat session id, resets three per-session cache keys and starts a
 * streaming LLMMessage. callback receives ChatCallbackMessage replies and reloads the Context from
 * that cache, so putContext must run before the LLM call. While streaming, chunks that may be the
 * start of a skill ID are held back; a full ID starts that skill, and other text is pushed as chat
 * and saved when the stream ends.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SkillSrcEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 默认助理会话节点
 * 默认调用内置提示词调用大模型分类
 * 分类结果决定对应的流程动作
 * 流程动作包括：
 * 0.无结果通过大模型聊天
 * 1.启动流程
 */
public class ChatHandler implements IMessageHandler<ChatMessage>, IActionCallBack<ChatCallbackMessage> {
    private static final Log log = LogFactory.getLog(ChatHandler.class);


    /**
     * Cache key for accumulated reply text held back because it may still be the beginning of a
     * skill ID.
     */
    public static final String LLM_CT_RT = "LLM_CT_RT";
    /**
     * Cache key set to "Y" once a skill ID has fully matched; stream ignores every later chunk
     * while it is present.
     */
    public static final String LLM_CT_END = "LLM_CT_END";
    /**
     * Cache key for all reply text that did not complete a skill ID, saved as the assistant
     * message by streamEnd.
     */
    public static final String LLM_CT_MESSAGE = "LLM_CT_MESSAGE";

    /**
     * 调用大模型分类小助手会话
     *
     * @param context 大模型会话上下文
     * @param message 大模型会话消息
     * @return 执行结果（大模型调用为异步回调）
     */
    @Override
    public Result process(Context context, ChatMessage message) {
        //如果用户选择直接进入技能，则判断为用户选择直接进入技能
        //直接执行技能流程
        //直接进入
        if (message.getSkillId() != 0) {
            // A non-zero skill id skips verifyData, the cache resets and the LLM call, and starts
            // that skill at once.
            log.info("用户选择技能{},直接启动技能", message.getSkillId());
            // The Skill is built only from the id and type carried by the message.
            Skill skill = new Skill();
            skill.setId(String.valueOf(message.getSkillId()));
            skill.setType(message.getSkillType());
            skill.setSkillSrc(SkillSrcEnum.USER);
            context.setCurrentSkill(skill);
            // The user message is stored with the skill attached but is not pushed to the page on
            // this path.
            Message msg = MessageService.insertMessage(context.getChatSessionId(), message.getUserInput(), null, skill, ChatMessageTypeEnum.USER, EnableEnum.YES);
            // A null parameter map becomes an empty map, and isUserSelected true suppresses the
            // identify-skill push and hands msg to an agent chat.
            return startSkill(context, skill, message.getUserInput(),
                    message.getInParaMap() == null ? Collections.emptyMap() : message.getInParaMap(), true, msg);
        }


        // The user message is saved before validation, so it is stored even when verifyData
        // rejects the turn.
        Message msg = MessageService.insertMessage(context.getChatSessionId(), message.getUserInput(), null, null, ChatMessageTypeEnum.USER, EnableEnum.YES);

        // Pushing the user message back to the page is optional and driven by the incoming
        // message.
        if (message.isNeedPushMsg()) {
            ChatService.pushUserOrAssistantMessage(context, msg);
        }
        //准备参数
        context.setCurrentSkill(null);
        //上下文持久化
        FlowCacheData.putContext(context.getChatSessionId(), context);
        //默认流程校验
        ErrorCode err = verifyData(context, message);
        // On a validation error the page gets the error and no LLM call is made.
        if (err != null) {
            sendError(context, err);
            return new Result(err);
        }

        //准备入参
        //1.提示词ID，由助理配置，见assistant.promptId
        //2.参数，固定为{NAME,PERSONA,SKILL_LIST,ASSISTANT_CONTEXT}

        //发射异步调用
        //1.请求类
        //2.回调消息模型
        //3.回调处理节点 IMessageHandler
        FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_RT);
        // These clears reset the per-turn stream state; a leftover "Y" under LLM_CT_END from an
        // earlier skill match would otherwise make stream drop every chunk of this turn.
        FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_END);
        FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_MESSAGE);
        // verifyData has already ensured this list is neither null nor empty.
        List<Skill> skillList = context.getSkillList();
        // Each skill becomes a map with ID and DESCRIPTION, and the list is serialized to JSON as
        // the SKILL_LIST prompt parameter.
        List<Map<String, String>> skillMapList = new ArrayList<>(skillList.size());
        for (Skill skill : skillList) {
            Map<String, String> skillMap = new HashMap<>();
            skillMap.put("ID", skill.getId());
            skillMap.put("DESCRIPTION", skill.getServiceDes());
            skillMapList.add(skillMap);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, String> paraMap = new HashMap<>();
        paraMap.put("NAME", context.getAssistant().getName());
        paraMap.put("PERSONA", context.getAssistant().getPersona());
        paraMap.put("SKILL_LIST", JSON.toJSONString(skillMapList));
        // ASSISTANT_CONTEXT holds only one line with the current time in yyyy-MM-dd HH:mm:ss form.
        String assistantContext = "-当前时间: " + sdf.format(new Date()) + "\n";
        paraMap.put("ASSISTANT_CONTEXT", assistantContext);
        ChatCallbackMessage callbackMessage = new ChatCallbackMessage();
        //不解析大模型输出
        callbackMessage.setParseOutput(false);
        // The session id lets callback find the cached Context, and the user input is passed on to
        // whichever skill the reply selects.
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setUserInput(message.getUserInput());
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(message.getUserInput());
        llmMessage.setPromptId(context.getAssistant().getPromptId());
        // Streaming means the reply arrives as chunks, which callback sends to stream.
        llmMessage.setStream(true);
        llmMessage.setParamMap(paraMap);
        llmMessage.setChatSessionId(context.getChatSessionId());
        //发射异步调用
        Result result = HandlerFactory.runHandler(context, llmMessage);
        //异步调用
        result.setCallback(true);
        // The waiting indicator carries this run's task ID and is pushed only when the result code
        // is OK; another error (e.g. the licence) is pushed as an error, FAKE_OK pushes nothing.
        if (result.getErrorCode().equals(Errors.OK)) {
            WebSocketService.pushWaiting(null, context.getAssistantPageId(),
                    context.getRootPageId(), context.getGlobalSessionId(), 0L,
                    result.getTaskId(),
                    context.getChatSessionId());
        } else if (!result.getErrorCode().equals(Errors.FAKE_OK)) {
            sendError(context, result.getErrorCode());
        }
        return result;
    }

    //数据校验
    private ErrorCode verifyData(Context context, ChatMessage message) {
        //助理是否初始化
        if (context.getAssistant() == null) {
            // Checks run in order and the first failure wins; for example, an initialized
            // assistant with an empty skill list yields ASSISTANT_NO_FLOW even if its prompt id is
            // also 0.
            return Errors.ASSISTANT_NOT_INIT;
        }
        List<Skill> flowList = context.getSkillList();
        if (flowList == null || flowList.isEmpty()) {
            return Errors.ASSISTANT_NO_FLOW;
        }
        //助理提示词是否存在
        if (context.getAssistant().getPromptId() == 0L) {
            // A prompt id of 0 is treated as no prompt configured.
            return Errors.ASSISTANT_NO_PROMPT;
        }
        //是否存在用户输入
        if (StringUtils.isEmpty(message.getUserInput())) {
            // Null and empty input are both rejected.
            return Errors.noUserInputError();
        }
        return null;
    }

    private void sendError(Context context, ErrorCode err) {
        // The error is logged and pushed to the assistant page with its code and message.
        log.error("code: {} message: {}", err.getCode(), err.getMessage());
        WebSocketService.pushErrMsg(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(),
                err.getCode(), err.getMessage(), context.getChatSessionId());
    }

    /**
     * 回调执行，错误、或者调用方法
     *
     * @param callbackMessage 回调消息
     */
    @Override
    public void callback(ChatCallbackMessage callbackMessage) {
        // If no Context is cached for the session, the reply is only logged and dropped.
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        if (context == null) {
            log.error("chat session id [{}] , context is null", callbackMessage.getChatSessionId());
            return;
        }
        String errCode = callbackMessage.getErrCode();
        // Any error code other than OK's, including null, is treated as a failure: the error is
        // pushed and the trace log saved.
        if (!Errors.OK.getCode().equals(errCode)) {
            log.error("回调错误,{}", callbackMessage);
            WebSocketService.pushErrMsg(null, context.getAssistantPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(), callbackMessage.getErrCode(), callbackMessage.getErrMsg(),
                    context.getChatSessionId());
            TraceUtil.saveAsyncLLMLog(context, callbackMessage);
            return;
        }
        List<Skill> flowList = context.getSkillList();
        //空流程
        if (flowList == null || flowList.isEmpty()) {
            // With no skills there is nothing to match, so the reply is relayed as plain chat.
            noSkill(context, callbackMessage);
            return;
        }

        //流程不为空
        if (callbackMessage.isStream()) {
            stream(context, callbackMessage);
        } else {
            //非流
            noStream(context, callbackMessage);
        }
    }

    //流式
    private void stream(Context context, ChatCallbackMessage callbackMessage) {
        List<Skill> flowList = context.getSkillList();

        // The trace log is saved on the final chunk before the end-flag check, so it is recorded
        // even after a skill matched.
        if (callbackMessage.isEnd()) {
            //异步大模型日志
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
        }
        //已经结束了
        String endFlg = FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_END);
        // After a full skill match all later chunks, including the last, return here, and no
        // assistant message is saved.
        if (endFlg != null) {
            return;
        }

        //空增量，若为最后一包则结束流
        if (StringUtils.isEmpty(callbackMessage.getLlmValue())) {
            // An empty delta matters only on the last chunk, where held text is flushed to the
            // page before the stream is closed.
            if (callbackMessage.isEnd()) {
                // Text still held back as a possible skill ID is pushed before the end.
                String held = FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_RT);
                if (held != null) {
                    WebSocketService.pushStreamChat(null, context.getAssistantPageId(), context.getRootPageId(),
                            context.getGlobalSessionId(), callbackMessage.getChatSessionId(),
                            callbackMessage.getTaskId(), "0", callbackMessage.getSeqNo(), held, false);
                }
                streamEnd(context, callbackMessage);
            }
            return;
        }
        // Held text and the new delta are joined before matching so an ID split across chunks is
        // still found; with skill "1001", chunk "10" is held (status 1) and the next chunk "01"
        // gives "1001", status 2.
        String llmValueOld = FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_RT);
        String llmValue;
        if (llmValueOld == null) {
            llmValue = callbackMessage.getLlmValue();
        } else {
            llmValue = llmValueOld + callbackMessage.getLlmValue();
        }

        // matchSkill returns the best status and, only for status 2, the matching skill.
        Object[] matchRet = matchSkill(flowList, llmValue);
        int matchStatus = (int) matchRet[0];
        //完全匹配
        if (matchStatus == 2) {
            // The end flag is written first so that chunks arriving afterwards are ignored; the
            // stream is then closed with this delta.
            FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_END, "Y");
            //推送流结束状态
            WebSocketService.pushStreamDown(null, context.getAssistantPageId(),
                    context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId(),
                    callbackMessage.getTaskId(), "0", callbackMessage.getLlmValue(), "");
            // Non-null here because matchSkill sets the skill only when it returns status 2.
            Skill skill = (Skill) matchRet[1];
            //结束回调状态
            WebSocketService.pushWaitingDone(null, context.getAssistantPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(), context.getChatSessionId());
            log.info("流式中控启动技能{}", skill.getId());
            // The skill starts with an empty parameter map and no user message, and is marked as
            // automatically identified.
            startSkill(context, skill, callbackMessage.getUserInput(), Collections.emptyMap(), false, null);
        } else {
            //不完全匹配，或者不匹配
            String llmMessageOld = FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_MESSAGE);
            if (llmMessageOld != null) {
                FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_MESSAGE, llmMessageOld + callbackMessage.getLlmValue());
            } else {
                FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_MESSAGE, callbackMessage.getLlmValue());
            }
            //推送增量消息
            if (matchStatus == -1) {
                String message;
                if (llmValueOld != null) {
                    message = llmValue;
                    FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_RT);
                } else {
                    message = callbackMessage.getLlmValue();
                }
                WebSocketService.pushStreamChat(null, context.getAssistantPageId(),
                        context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId()
                        , callbackMessage.getTaskId(), "0", callbackMessage.getSeqNo(), message, false);
            } else {
                // Status 1: the whole accumulated text is held back instead of pushed.
                FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_RT, llmValue);
            }
            //模型回答完了，这时候怎么处理
            if (callbackMessage.isEnd()) {
                // On the last chunk, text still held at status 1 is pushed in full; at -1 it was
                // already pushed above.
                if (matchStatus != -1) {
                    //最后一包
                    WebSocketService.pushStreamChat(null, context.getAssistantPageId(), context.getRootPageId(),
                            context.getGlobalSessionId(), callbackMessage.getChatSessionId()
                            , callbackMessage.getTaskId(), "0", callbackMessage.getSeqNo(), llmValue, false);
                }

                // The stream is closed and the accumulated reply saved.
                streamEnd(context, callbackMessage);
            }
        }
    }

    /**
     * Handles a reply delivered whole: it either names a skill or is shown as chat.
     */
    private void noStream(Context context, ChatCallbackMessage callbackMessage) {
        //非流
        //检查返回的是否是技能ID
        Skill skill = getSkillId(context, callbackMessage.getLlmValue());
        // Without a skill ID the reply is pushed as chat, logged and saved as an assistant
        // message; with one none of this happens.
        if (skill == null) {
            //推送聊天消息
            WebSocketService.pushChat(null, context.getAssistantPageId(),
                    callbackMessage.getTaskId(), context.getRootPageId(), context.getGlobalSessionId(),
                    context.getChatSessionId(), callbackMessage.getLlmValue());
            //异步存日志
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            MessageService.insertMessage(context.getChatSessionId(), callbackMessage.getLlmValue(), null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
        }
        //结束回调状态
        WebSocketService.pushWaitingDone(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), context.getChatSessionId());
        // The waiting indicator is cleared in both cases before this return.
        if (skill == null) {
            return;
        }
        //启动技能
        log.info("中控启动技能{}", skill.getId());
        // The skill starts with empty parameters and is marked as automatically identified.
        startSkill(context, skill, callbackMessage.getUserInput(), Collections.emptyMap(), false, null);
    }

    private void noSkill(Context context, ChatCallbackMessage callbackMessage) {
        // Non-final stream chunks are pushed as they arrive.
        if (callbackMessage.isStream() && !callbackMessage.isEnd()) {
            WebSocketService.pushStreamChat(null, context.getAssistantPageId(),
                    context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId(),
                    callbackMessage.getTaskId(), "0", callbackMessage.getSeqNo(), callbackMessage.getLlmValue(), false);
        } else if (callbackMessage.isEnd()) {
            // On the final chunk a stream pushes its last non-empty delta and is closed; the trace
            // log is saved on any final callback.
            if (callbackMessage.isStream()) {
                if (StringUtils.isNotEmpty(callbackMessage.getLlmValue())) {
                    WebSocketService.pushStreamChat(null, context.getAssistantPageId(),
                            context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId(),
                            callbackMessage.getTaskId(), "0", callbackMessage.getSeqNo(), callbackMessage.getLlmValue(), false);
                }
                streamEnd(context, callbackMessage);
            }
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
        }
    }

    private void streamEnd(Context context, ChatCallbackMessage callbackMessage) {
        // Saves LLM_CT_MESSAGE with the current skill, which process set to null on the
        // classification path.
        Message msg = MessageService.insertMessage(context.getChatSessionId(),
                FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_MESSAGE),
                null,
                context.getCurrentSkill(),
                ChatMessageTypeEnum.ASSISTANT,
                EnableEnum.YES);
        // The stream end carries the saved message id as a string.
        WebSocketService.pushStreamDown(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(),
                "0", "", StrUtils.longAsString(msg.getMessageId()));
        //结束回调状态
        WebSocketService.pushWaitingDone(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), context.getChatSessionId());
    }

    /**
     * Returns the highest status over all skills and stops at the first full match; with skills
     * "1001" and "2002" and text "see 20", "1001" gives -1 and "2002" gives 1 (prefix "20" at the
     * end), so the result is [1, null].
     */
    public Object[] matchSkill(List<Skill> flowList, String llmValue) {
        int matchStatus = -1;
        Skill matchSkill = null;
        for (Skill skill : flowList) {
            int matchStatusTmp = match(llmValue, skill.getId());
            if (matchStatusTmp > matchStatus) {
                matchStatus = matchStatusTmp;
            }
            if (matchStatus == 2) {
                matchSkill = skill;
                break;
            }
        }
        return new Object[]{matchStatus, matchSkill};
    }

    /**
     * 是否匹配，完全不匹配返回-1，部分匹配返回1，完全匹配返回2，
     *
     * @param llmValue   大模型推理值
     * @param skillIdStr 准备匹配的技能ID
     * @return 匹配状态
     */

    public int match(String llmValue, String skillIdStr) {

        // The whole ID appearing anywhere in the text is a full match.
        if (llmValue.contains(skillIdStr)) {
            return 2;
        }
        //最后匹配成功的指针
        int matchIndex = -1;
        // Prefixes start at length 2 and grow while still found anywhere in the text, so single
        // characters never count; an ID shorter than 2 characters skips the loop.
        for (int i = 2; i <= skillIdStr.length(); i++) {
            String s = skillIdStr.substring(0, i);
            if (llmValue.contains(s)) {
                matchIndex = i;
                continue;
            }
            break;
        }
        //没有匹配成功
        if (matchIndex == -1) {
            // With no 2-character prefix found, text starting with ``` is still reported as
            // partial, so it stays held.
            if (llmValue.startsWith("```")) {
                return 1;
            }
            return -1;
        }
        //完全匹配成功
        if (matchIndex == skillIdStr.length()) {
            return 2;
        }
        // Partial only when the text ends with the longest prefix found, meaning the ID may
        // continue in the next chunk: with ID "1001", "abc 100" gives 1, but "100 is" gives -1.
        if (llmValue.endsWith(skillIdStr.substring(0, matchIndex))) {
            return 1;
        }
        return -1;
    }


    /**
     * Returns the first skill in list order whose ID appears anywhere in the reply, or null for an
     * empty list.
     */
    private Skill getSkillId(Context context, String llmValue) {
        List<Skill> skillList = context.getSkillList();
        if (skillList == null || skillList.isEmpty()) {
            return null;
        }
        for (Skill skill : skillList) {
            if (llmValue.contains(skill.getId())) {
                return skill;
            }
        }
        return null;
    }

    /**
     * 启动技能链
     *
     * @param context       当前流程上下文
     * @param skill         目标技能
     * @param userInput     用户输入值
     * @param inParaMap     执行参数
     * @param isUserSelected 是否用户选择
     * @param userMessage   用户选择的消息
     * @return 执行结果，启动失败时为错误结果
     */
    private Result startSkill(Context context, Skill skill, String userInput, Map<String, String> inParaMap,
                              boolean isUserSelected, Message userMessage) {

        // The source is recorded on the skill: USER for direct selection, AUTO when the classifier
        // picked it.
        skill.setSkillSrc(isUserSelected ? SkillSrcEnum.USER : SkillSrcEnum.AUTO);

        //通过中控识别选中的技能才推送，用户直接选择的不推送
        if (!isUserSelected) {
            //推送识别到的技能
            WebSocketService.pushIdentifySkill(null, context.getAssistantPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(), skill.getId());
        }

        //设置当前处理技能流
        context.setCurrentSkill(skill);

        // The Context is cached again so that handlers loading it by session id see the new
        // current skill.
        FlowCacheData.putContext(context.getChatSessionId(), context);

        // Any exception while starting, including a non-numeric process id, is logged, pushed to
        // the page and returned as a startSkillError result.
        try {
            // PROCESS skills start a flow; every other type starts an agent chat with the user
            // message, which is null on the classifier path.
            if (Skill.Type.PROCESS == skill.getType()) {
                return startProcess(context, skill, userInput, inParaMap);
            } else {
                return ChatService.startAgentChat(context, userMessage, null);
            }
        } catch (Exception e) {
            ErrorCode err = Errors.startSkillError(e.getMessage());
            log.error(e.getMessage(), e);
            WebSocketService.pushErrMsg(null, context.getAssistantPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(), err.getCode(), err.getMessage(),
                    context.getChatSessionId());
            return new Result(err);
        }
    }

    //启动流程技能
    private Result startProcess(Context context, Skill skill, String userInput, Map<String, String> inParaMap) {
        StartFlowMessage startFlowMessage = new StartFlowMessage();
        // The skill id is used as the numeric process id.
        startFlowMessage.setProcessId(Long.parseLong(skill.getId()));
        startFlowMessage.setChatSessionId(context.getChatSessionId());
        startFlowMessage.setInParams(inParaMap);
        startFlowMessage.setUserInput(userInput);

        //发起新的处理动作
        return HandlerFactory.runHandler(context, startFlowMessage);
    }

}
