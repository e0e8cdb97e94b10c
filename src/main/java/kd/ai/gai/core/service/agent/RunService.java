/*
 * Stores agent runs and their steps in the GAI run form and pushes step updates to the client over
 * WebSocket. Each run is a DynamicObject that holds a "gai_run_step_entry" collection of steps.
 * saveRun creates or patches a run header. saveRunStep first calls getRunById to find the user
 * message and stops once that message is cancelled; it then creates or updates one step entry,
 * saves the whole run and calls pushRunStepMessage. expiredRunOrRunStep marks a session's
 * in-progress runs and steps as expired and pushes each changed step. getIdRunMap and
 * getIdRunStepMap read the run tables with plain SQL.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RunService {

    private static final Log log = LogFactory.getLog(RunService.class);

    /**
     * Copies only fields that are set (non-null objects, non-empty strings, ids above zero) onto
     * the record, so a partial Run patches an existing row and leaves its other columns alone. A
     * positive runId loads that row if it is stored, or presets that id on a new object; a null or
     * non-positive id gives a new object whose key is copied back into run after a successful
     * save.
     */
    public static Run saveRun(Run run) {

        Long runId = run.getRunId();
        DynamicObject runDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_RUN.getId());

        if (runId != null && runId > 0) {

            // The cancellation check sits only on the existing-id branch, so a run with no id is
            // still saved when its user message is cancelled; when the check hits, run comes back
            // unchanged and nothing is written.
            if (MessageService.userMessageCancelled(run.getMessageId())) {
                log.info("user message cancelled : {}", run.getMessageId());
                return run;
            }

            boolean exists = QueryServiceHelper.exists(GaiFormIdEnum.GAI_RUN.getId(), runId);
            if (exists) {
                runDo = BusinessDataServiceHelper.loadSingle(runId, GaiFormIdEnum.GAI_RUN.getId());
            }
            else {
                // Presetting the id makes the inserted row keep the caller's id, which later
                // saveRunStep calls load by.
                runDo.set("id", runId);
            }
        }
        log.info("triggerAgentStart runId 03 : {}", runId);

        if (StringUtils.isNotEmpty(run.getRunStatus())) {
            runDo.set("runstatus", run.getRunStatus());
        }
        // Zero or negative ids count as unset here and in the checks below, so they never
        // overwrite a stored id.
        if (run.getSessionId() != null && run.getSessionId() > 0l) {
            runDo.set("sessionid", run.getSessionId());
        }
        if (run.getMessageId() != null && run.getMessageId() > 0l) {
            runDo.set("messageid", run.getMessageId());
        }
        if (run.getAssistantMessageId() != null && run.getAssistantMessageId() > 0l) {
            runDo.set("assistantmessageid", run.getAssistantMessageId());
        }
        if (StringUtils.isNotEmpty(run.getErrorMsgTag())) {
            runDo.set("errormsg_tag", run.getErrorMsgTag());
        }
        if (StringUtils.isNotEmpty(run.getErrorCode())) {
            runDo.set("errorcode", run.getErrorCode());
        }
        if (run.getExpiredAt() != null) {
            runDo.set("expiredat", run.getExpiredAt());
        }
        if (run.getStartedAt() != null) {
            runDo.set("startedat", run.getStartedAt());
        }
        if (run.getCancelledAt() != null) {
            runDo.set("cancelledat", run.getCancelledAt());
        }
        if (run.getFailedAt() != null) {
            runDo.set("failedat", run.getFailedAt());
        }
        if (run.getCompletedAt() != null) {
            runDo.set("completedat", run.getCompletedAt());
        }
        if (StringUtils.isNotEmpty(run.getToolIds())) {
            runDo.set("toolids", run.getToolIds());
        }
        if (StringUtils.isNotEmpty(run.getPromptIds())) {
            runDo.set("promptids", run.getPromptIds());
        }
        if (StringUtils.isNotEmpty(run.getProcessIds())) {
            runDo.set("processids", run.getProcessIds());
        }
        if (StringUtils.isNotEmpty(run.getFileIds())) {
            runDo.set("fileids", run.getFileIds());
        }
        if (StringUtils.isNotEmpty(run.getMetadataTag())) {
            runDo.set("metadata_tag", run.getMetadataTag());
        }
        if (StringUtils.isNotEmpty(run.getLlm())) {
            runDo.set("llm", run.getLlm());
        }
        if (run.getPromptTokens() != null) {
            runDo.set("prompttokens", run.getPromptTokens());
        }
        if (run.getCompletionTokens() != null) {
            runDo.set("completiontokens", run.getCompletionTokens());
        }

        RequestContext rc = RequestContext.get();
        // creatorid is overwritten with the current user on every save, including updates to an
        // existing run.
        runDo.set("creatorid", rc.getCurrUserId());

        DynamicObject[] saveObjs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{runDo});
        if (saveObjs != null && saveObjs.length > 0) {
            log.info("save success size: {}", saveObjs.length);
            // The key is read from runDo after the save; if the save returns nothing, run keeps
            // its input id, which may still be null.
            run.setRunId((Long) runDo.getPkValue());
        } else {
            log.info("save fail.");
        }

        return run;
    }

    /**
     * Returns null without saving when runId is null or zero, or when the run's user message
     * status equals cancelled ignoring case. A step without a runStepId gets a newly generated id.
     * If that new step carries a message, the message is saved first so the entry can point at its
     * messageId; it is given the step id and the user message's enable flag.
     */
    public static RunStep saveRunStep(Context context, RunStep runStep) {

        String chatSessionId = context.getChatSessionId();
        log.info("saveRunStep start ...{} - {}", chatSessionId, JSONObject.toJSONString(runStep));

        Long runId = runStep.getRunId();
        if (runId == null || runId == 0L) {
            log.info("runId invaild : {}", runId);
            return null;
        }

        Run run = getRunById(runId);
        Message userMessage = MessageService.getMessageById(run.getMessageId());
        if (StringUtils.equalsIgnoreCase(userMessage.getMsgStatus(), RunStepStatusEnum.CANCELLED.getId())) {
            log.info("user message cancelled : {}", run.getMessageId());
            return null;
        }

        Message runStepMessage = null;
        Long runStepId = runStep.getRunStepId();
        if (runStepId == null || runStepId == 0L) {
            runStepId = ID.genLongId();
            runStep.setRunStepId(runStepId);

            runStepMessage = runStep.getMessage();
            if (runStepMessage != null) {
                runStepMessage.setRunStepId(runStepId);
                runStepMessage.setEnable(userMessage.getEnable());
                runStepMessage = MessageService.saveMessage(chatSessionId, runStepMessage);
                runStep.setMessageId(runStepMessage.getMessageId());
                runStep.setMessage(runStepMessage);
            }
        }

        DynamicObject runDo = BusinessDataServiceHelper.loadSingle(runId, GaiFormIdEnum.GAI_RUN.getId());
        DynamicObjectCollection runStepDoc = runDo.getDynamicObjectCollection("gai_run_step_entry");
        DynamicObject runStepDo = null;
        // The seq number is used only when a new entry is added: three existing entries give seq
        // 4, and an empty collection gives 1.
        int seq = 1;
        if (runStepDoc != null && runStepDoc.size() > 0) {
            // 已经存在增加变更记录
            seq = runStepDoc.size() + 1;
            for (DynamicObject stepDo : runStepDoc) {
                long stepId = (Long) stepDo.getPkValue();
                // runStepId is a Long and is unboxed here, so the comparison is by value, not by
                // reference.
                if (stepId == runStepId) {
                    runStepDo = stepDo;
                    break;
                }
            }
        }

        // A caller-supplied step id that matches no entry is also added as a new entry under that
        // id.
        if (runStepDo == null) {
            log.info("runStepDo == null");
            runStepDo = runStepDoc.addNew();
            runStep.setRunStepId(runStepId);
            runStepDo.set("id", runStepId);
            runStepDo.set("seq", seq++);
        }

        // Same patch rule as saveRun: unset fields keep the entry's stored values.
        if (runStep.getMessageId() != null && runStep.getMessageId() > 0l) {
            runStepDo.set("stepchatitemid", runStep.getMessageId());
        }
        if (StringUtils.isNotEmpty(runStep.getType())) {
            runStepDo.set("type", runStep.getType());
        }
        if (StringUtils.isNotEmpty(runStep.getStepStatus())) {
            runStepDo.set("stepstatus", runStep.getStepStatus());
        }
        if (StringUtils.isNotEmpty(runStep.getStepDetailsTag())) {
            runStepDo.set("stepdetails_tag", runStep.getStepDetailsTag());
        }
        if (StringUtils.isNotEmpty(runStep.getStepErrorMsgTag())) {
            runStepDo.set("steperrormsg_tag", runStep.getStepErrorMsgTag());
        }
        if (StringUtils.isNotEmpty(runStep.getStepErrorCode())) {
            runStepDo.set("steperrorcode", runStep.getStepErrorCode());
        }
        if (runStep.getStepExpiredAt() != null) {
            runStepDo.set("stepexpiredat", runStep.getStepExpiredAt());
        }
        if (runStep.getStepStartedAt() != null) {
            runStepDo.set("stepstartedat", runStep.getStepStartedAt());
        }
        if (runStep.getStepCancelledAt() != null) {
            runStepDo.set("stepcancelledat", runStep.getStepCancelledAt());
        }
        if (runStep.getStepFailedAt() != null) {
            runStepDo.set("stepfailedat", runStep.getStepFailedAt());
        }
        if (runStep.getStepCompletedAt() != null) {
            runStepDo.set("stepcompletedat", runStep.getStepCompletedAt());
        }
        if (runStep.getStepPromptTokens() != null) {
            runStepDo.set("stepprompttokens", runStep.getStepPromptTokens());
        }
        if (runStep.getStepCompletionTokens() != null) {
            runStepDo.set("stepcompletiontokens", runStep.getStepCompletionTokens());
        }

        runDo.set("gai_run_step_entry", runStepDoc);

        // The whole run is saved together with all of its entries, not just the changed step.
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{runDo});
        if (saveObjs != null && saveObjs.length > 0) {
            // The push happens only after a successful save. It reads status and type from the
            // merged entry, so the client sees the stored values rather than only what the caller
            // passed.
            pushRunStepMessage(chatSessionId, context, runId, runStepDo, userMessage);
            log.info("save success size: {}", saveObjs.length);
        } else {
            log.info("save fail.");
        }

        return runStep;
    }

    /**
     * Builds a RunStepMessage from the entry's stored status and type, attaches the chat message
     * recorded for that step, and pushes it as a runStepChat result to the pages named in context.
     * The push can be stopped at two points: when the user message's config says no push, and when
     * the step message's own text parses to a GaiMsgConfig that says no push. runId fills both the
     * run id and the task id, and the raw type string is also used as the type name.
     */
    private static void pushRunStepMessage(String chatSessionId, Context context, long runId,
                                           DynamicObject runStepDo, Message userMessage) {

        MessageConfig messageConfig = MessageService.getMessageConfig(userMessage);
        if (!messageConfig.getNeedPushMsg()) {
            return;
        }

        String stepStatus = runStepDo.getString("stepstatus");
        RunStepMessage runStepMessage = new RunStepMessage();
        String stepType = runStepDo.getString("type");
        runStepMessage.setStepStatus(stepStatus);
        runStepMessage.setId(chatSessionId);
        runStepMessage.setStepType(stepType);
        runStepMessage.setStepTypeName(stepType);
        runStepMessage.setRunId(StrUtils.longAsString(runId));
        runStepMessage.setRunStepId(StrUtils.longAsString((Long)runStepDo.getPkValue()));
        runStepMessage.setTaskId(StrUtils.longAsString(runId));
        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        runStepMessage.setStream(Boolean.FALSE);

        runStepMessage.setId(chatSessionId);
        // If no chat message exists for this step, the message fields stay unset and
        // parseGaiMsgConfig receives a null text.
        ChatMessageDTO chatMessageDTO = ChatService.getRunStepMessageByRunStepId(chatSessionId, (Long)runStepDo.getPkValue());
        String message = null;
        if (chatMessageDTO != null) {
            message = chatMessageDTO.getMessage();
            runStepMessage.setMessage(chatMessageDTO.getMessage());
            runStepMessage.setMessageId(chatMessageDTO.getMessageId());
            runStepMessage.setAnnotations(chatMessageDTO.getAnnotations());
        }

        GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(message);
        if (gaiMsgConfig != null && !gaiMsgConfig.getNeedPushMsg()) {
            return;
        }

        WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), ResultActionType.runStepChat.name(),
                runStepMessage);
    }

    /**
     * session已有超时的消息更新状态:两者都是超时
     */
    public static void expiredRunOrRunStep(String chatSessionId) {

        // Unknown chat sessions return silently. The session id string is parsed as a long, so a
        // non-numeric value throws NumberFormatException.
        ChatSessionDTO chatSession = ChatService.getChatSession(chatSessionId);
        if (chatSession == null) {
            return;
        }
        long sessionId = Long.parseLong(chatSession.getSessionId());

        // Only the id field of in-progress runs in this session is fetched here, which is why each
        // run is reloaded in full below to reach its step entries.
        DynamicObject[] runDoArr = BusinessDataServiceHelper.load(
                GaiFormIdEnum.GAI_RUN.getId(),
                "id",
                new QFilter("sessionid", "=", sessionId)
                        .and("runstatus", "=", RunStepStatusEnum.IN_PROGRESS.getId()).toArray()
        );

        if (runDoArr == null || runDoArr.length <= 0) {
            return;
        }

        // The context is read once from the flow cache and shared by every push in the loop.
        Context context = FlowCacheData.getContext(chatSessionId);

        for (DynamicObject runDo : runDoArr) {

            if (runDo == null) {
                continue;
            }
            long runId = (Long) runDo.getPkValue();

            runDo = BusinessDataServiceHelper.loadSingle(runId, GaiFormIdEnum.GAI_RUN.getId());
            // The run is marked expired whatever the state of its steps.
            runDo.set("runstatus", RunStepStatusEnum.EXPIRED.getId());

            DynamicObjectCollection runStepDoc = runDo.getDynamicObjectCollection("gai_run_step_entry");
            // Only steps still in progress are switched to expired and queued for pushing; steps
            // in other states are saved as they are.
            List<DynamicObject> pushRunStepDoList = new ArrayList<>(1);
            if (runStepDoc != null && runStepDoc.size() > 0) {

                for (DynamicObject stepDo : runStepDoc) {
                    String stepStatus = stepDo.getString("stepstatus");
                    if (StringUtils.equalsIgnoreCase(stepStatus, RunStepStatusEnum.IN_PROGRESS.getId())) {
                        stepDo.set("stepstatus", RunStepStatusEnum.EXPIRED.getId());
                        pushRunStepDoList.add(stepDo);
                    }
                }
            }

            // Each run is saved on its own. A failed save is logged and the loop moves on to the
            // next run without pushing its steps.
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{runDo});
            if (saveObjs != null && saveObjs.length > 0) {

                log.info("expiredRunOrRunStep sessionId:{} runId:{} success", sessionId, runDo.getPkValue());
                // The user message is looked up from the run's messageid so that
                // pushRunStepMessage can apply its push config.
                Message userMessage = MessageService.getMessageById(runDo.getLong("messageid"));
                if (CollectionUtils.isNotEmpty(pushRunStepDoList)) {
                    for (DynamicObject runStepDo : pushRunStepDoList) {
                        pushRunStepMessage(chatSessionId, context, runId, runStepDo, userMessage);
                    }
                }

            } else {
                log.info("expiredRunOrRunStep sessionId:{} runId:{} fail", sessionId, runDo.getPkValue());
            }
        }
    }

    /**
     * Reads step entries straight from t_gai_run_step_entry in aidb, keyed by entry id, with fid
     * becoming the runId. Null or empty input, or no matching rows, give an empty map. Ids with no
     * row are simply absent from the result.
     */
    public static Map<Long, RunStep> getIdRunStepMap(Set<Long> runStepIdList) {

        Map<Long, RunStep> idRunStepMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(runStepIdList)) {
            StringBuilder sql = new StringBuilder();
            sql.append("select fid,fentryid,fstepchatitemid,ftype,fstepstatus from t_gai_run_step_entry ");
            sql.append("where fentryid in (");
            // Builds one placeholder per id, so three ids give "in (?,?,?)". The set's values are
            // then bound by position from toArray.
            sql.append(String.join(",", Collections.nCopies(runStepIdList.size(), "?")));
            sql.append(')');

            List<RunStep> runStepList = DB.query(DBRoute.of("aidb"), sql.toString(),
                    runStepIdList.toArray(), rs -> {
                        List<RunStep> runSteps = new ArrayList<>(runStepIdList.size());
                        while (rs.next()) {
                            RunStep runStep = new RunStep();
                            runStep.setRunId(rs.getLong("fid"));
                            runStep.setRunStepId(rs.getLong("fentryid"));
                            runStep.setMessageId(rs.getLong("fstepchatitemid"));
                            runStep.setType(rs.getString("ftype"));
                            runStep.setStepStatus(rs.getString("fstepstatus"));
                            runSteps.add(runStep);
                        }
                        return runSteps;
                    });

            if (CollectionUtils.isNotEmpty(runStepList)) {
                idRunStepMap = runStepList.stream().collect(Collectors.toMap(RunStep::getRunStepId, Function.identity()));
            }
        }

        return idRunStepMap;
    }

    /**
     * Returns null when no run row has this id, because the map lookup finds nothing.
     */
    public static Run getRunById(Long runId) {
        Set<Long> runIdSet = new HashSet<>(1);
        runIdSet.add(runId);

        Map<Long, Run> idRunMap = getIdRunMap(runIdSet);
        Run run = idRunMap.get(runId);
        return run;
    }

    /**
     * Loads only status, session, message, assistant message and metadata tag, so the returned Run
     * objects have no timestamps, token counts or tool, prompt, process or file ids. An empty or
     * null set returns an empty map without a query.
     */
    public static Map<Long, Run> getIdRunMap(Set<Long> runIdList) {

        Map<Long, Run> idRunMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(runIdList)) {
            StringBuilder sql = new StringBuilder();
            sql.append("select fid,frunstatus,fsessionid,fmessageid,fassistantmessageid,fmetadata_tag from t_gai_run ");
            sql.append("where fid in (");
            sql.append(String.join(",", Collections.nCopies(runIdList.size(), "?")));
            sql.append(')');

            List<Run> runList = DB.query(DBRoute.of("aidb"), sql.toString(),
                    runIdList.toArray(), rs -> {
                        List<Run> runs = new ArrayList<>(runIdList.size());
                        while (rs.next()) {
                            Run run = new Run();
                            run.setRunId(rs.getLong("fid"));
                            run.setRunStatus(rs.getString("frunstatus"));
                            run.setSessionId(rs.getLong("fsessionid"));
                            run.setMessageId(rs.getLong("fmessageid"));
                            run.setAssistantMessageId(rs.getLong("fassistantmessageid"));
                            run.setMetadataTag(rs.getString("fmetadata_tag"));
                            runs.add(run);
                        }
                        return runs;
                    });

            if (CollectionUtils.isNotEmpty(runList)) {
                idRunMap = runList.stream().collect(Collectors.toMap(Run::getRunId, Function.identity()));
            }
        }

        return idRunMap;
    }


}
