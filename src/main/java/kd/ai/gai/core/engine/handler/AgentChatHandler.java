/*
 * Starts an agent run for a chat message. process resolves the user message, falling back to the
 * session's last one, and checks that the service is available and, when required, the license. It
 * then picks the skill id, loads or builds the Agent, saves the chat session, may push a waiting
 * notice, and hands off to triggerAgentStart. That method saves a Run, parses annotations from the
 * input and sends a request.agent.start request through a per-session
 * AgentMsgWatchWebSocketService kept in a shared static map. Every early failure is pushed to the
 * page through sendError and returned as a Result with the same error code.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.UUID;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentMessage;
import kd.ai.gai.core.domain.dto.agent.AiccAgentConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.AgentChatMessage;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.service.agent.AgentMsgWatchWebSocketService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class AgentChatHandler implements IMessageHandler<AgentChatMessage> {

    private static final Log log = LogFactory.getLog(AgentChatHandler.class);

    @Override
    public Result process(Context context, AgentChatMessage agentChatMessage) {
        log.info("process start... with userMessage:{}", JSONObject.toJSONString(agentChatMessage.getUserMessage()));
        String chatSessionId = agentChatMessage.getChatSessionId();
        Message userMessage = agentChatMessage.getUserMessage();
        DynamicObject editAgentDo = agentChatMessage.getEditAgentDo();
        // A null message, a null id or an id of 0 all count as missing. Then the latest user
        // message of the session is fetched instead; if none exists, the error is pushed and
        // processing stops.
        if (userMessage == null || userMessage.getMessageId() == null || userMessage.getMessageId() == 0) {
            userMessage = MessageService.getLastUserMessage(chatSessionId, null);
            log.info("re process start... with userMessage:{}", JSONObject.toJSONString(agentChatMessage.getUserMessage()));
            if (userMessage == null) {
                log.info("userMessage not exist");
                ErrorCode errorCode = Errors.AGNET_NO_USER_MESSAGE;
                sendError(context, errorCode);
                return new Result(errorCode);
            }
        }
        // 判断智能体服务是否可用
        if (!AgentServiceService.agentIsAvail("gai_agent")) {
            ErrorCode errorCode = Errors.AGENT_NO_MODEL;
            sendError(context, errorCode);
            return new Result(errorCode);
        }

        // The task id is the run id as text. This OK result is returned even when no agent is
        // found, in which case no run is started.
        Result result = new Result(Errors.OK);
        result.setTaskId(String.valueOf(userMessage.getRunId()));

        Skill currentSkill = context.getCurrentSkill();
        Long skillId = userMessage.getSkillId();
        // The context's current skill overrides the message's skill id only when its id is
        // non-empty and parses above zero. For example, "0" keeps the message's value, while "15"
        // gives 15. A non-numeric id throws NumberFormatException.
        if (currentSkill != null && StringUtils.isNotEmpty(currentSkill.getId()) && Long.parseLong(currentSkill.getId()) > 0) {
            skillId = Long.parseLong(currentSkill.getId());
        }

        if (Context.needCheckLicense(context)) {
            // Only KDBizException is turned into a pushed error and Result carrying its code; any
            // other exception from the license check propagates.
            try {
                GPTLicenseHelper.checkLic(GaiFormIdEnum.GAI_AGENT.getId(), skillId);
            } catch (KDBizException e) {
                log.error(e.getMessage(), e);
                sendError(context, e.getErrorCode());
                return new Result(e.getErrorCode());
            }
        }

        Agent agent = null;
        // With no edited object, the saved agent is loaded by skill id. Otherwise the agent is
        // built from the edited DynamicObject together with the "gai_agent" service config.
        if (editAgentDo == null) {
            agent = AgentService.getAgent(skillId, true);
        } else {
            AiccAgentConfig aiccAgentConfig = AgentServiceService.getAgentService("gai_agent");
            agent = AgentService.trans2Agent(editAgentDo, true, aiccAgentConfig);
        }
        if (agent != null) {
            // 如果为单据内实体问答助手
            Result errorCode = checkQueryEntityAgent(context, agent);
            // A non-null Result means the query-entity check failed and its error was already
            // pushed.
            if (errorCode != null) return errorCode;
            String userInput = userMessage.getContentTag();
            EnableEnum enableEnum = EnableEnum.fromKeyStr(userMessage.getEnable());
            // The session is saved before the run is created, using the message's content tag as
            // the user input.
            ChatService.saveChatSession(chatSessionId, userInput, userMessage.getAssistantId(), enableEnum);
            MessageConfig messageConfig = MessageService.getMessageConfig(userMessage);
            // The waiting notice is pushed only when the message config asks for it, and it
            // carries the task id set above.
            if (messageConfig.getNeedPushMsg()) {
                WebSocketService.pushWaiting(null, context.getAssistantPageId(),
                        context.getRootPageId(), context.getGlobalSessionId(),
                        0, result.getTaskId(), context.getChatSessionId());
            }

            triggerAgentStart(agent, chatSessionId, userMessage, userInput);
        }

        return result;
    }

    /**
     * 如果为单据内实体问答助手，则必须要有关联仓库
     */
    @Nullable
    private Result checkQueryEntityAgent(Context context, Agent agent) {
        // The name comparison ignores case, so "Query_Entity" also requires at least one repo. A
        // null or empty repo list fails.
        if (StringUtils.equalsIgnoreCase(agent.getAgentName(), "query_entity")) {
            List<Repo> repoList = agent.getRepoList();
            if (CollectionUtils.isEmpty(repoList)) {
                ErrorCode errorCode = Errors.AGENT_QUERY_ENTITY_NO_REPO;
                sendError(context, errorCode);
                return new Result(errorCode);
            }
        }
        return null;
    }

    /**
     * 调用智能体服务，启动智能体流程。
     *
     * @param agent           助手对象
     * @param chatSessionId   会话id
     * @param userMessage     用户消息
     * @param contentTag      用户输入的问题
     */
    private void triggerAgentStart(Agent agent, String chatSessionId, Message userMessage, String contentTag) {
        String llm = agent.getLlm();
        Run run = new Run();
        run.setSessionId(userMessage.getSessionId());
        run.setMessageId(userMessage.getMessageId());
        run.setStartedAt(KDDateUtils.now());
        run.setRunStatus(RunStepStatusEnum.IN_PROGRESS.getId());
        run.setLlm(llm);
        run.setRunId(userMessage.getRunId());
        log.info("triggerAgentStart runId 01 : {}", run.getRunId());
        //保存run
        run = RunService.saveRun(run);

        // 解析用户描述中的标注信息
        List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(contentTag);
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setChatSessionId(chatSessionId);
        agentMessage.setRunId(run.getRunId());
        agentMessage.setSessionId(userMessage.getSessionId());
        agentMessage.setMessageId(userMessage.getMessageId());
        agentMessage.setInput(contentTag);
        agentMessage.setAssistant(agent);
        agentMessage.setAnnotations(annotationList);
        // Each start request gets a fresh random request id, sent with the action name
        // request.agent.start.
        String requestId = UUID.randomUUID().toString();
        WsRequestParams wsRequestParams = new WsRequestParams("request.agent.start", requestId, agentMessage);
        // One watcher service is kept per chat session. It is created on first use, stored in the
        // static map and reused by later messages in the same session.
        AgentMsgWatchWebSocketService agentMsgWatchWebSocketService = AgentConstants.agentMsgWatchWebSocketServiceMap.get(chatSessionId);
        if (agentMsgWatchWebSocketService == null) {
            agentMsgWatchWebSocketService = new AgentMsgWatchWebSocketService();
            AgentConstants.agentMsgWatchWebSocketServiceMap.put(chatSessionId, agentMsgWatchWebSocketService);
        }
        agentMsgWatchWebSocketService.sendMsg(chatSessionId, wsRequestParams);
    }

    /**
     * Logs the code and message, then pushes the same pair to the assistant page of the current
     * context through WebSocketService, passing null as the first argument.
     */
    private void sendError(Context context, ErrorCode errorCode) {
        log.error("code: {} message: {}", errorCode.getCode(), errorCode.getMessage());
        WebSocketService.pushErrMsg(null,
                context.getAssistantPageId(),
                context.getRootPageId(),
                context.getGlobalSessionId(),
                errorCode.getCode(),
                errorCode.getMessage(),
                context.getChatSessionId());
    }
}
