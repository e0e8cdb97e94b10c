/*
 * Builds monitoring step logs for GPT flow runs, flow nodes, LLM calls, prompts and vector
 * retrieval, and links them through IDs kept in app caches from EngineCache. startFlow seeds the
 * chat session's cache with a session ID, and with the process instance ID and trace ID keyed by
 * flow ID. The save methods read those back, build a StepLog tagged with process, prompt and
 * error-code data, and send it through MonitorServiceHelper; they then cache the session ID the
 * service returns, and flow-step saves also cache its trace ID. LLM logging is split across calls:
 * savePromptLog caches the LLM input under the task ID and endLLMLog caches the trace and start
 * time, and the sync, async and stream savers read these when the result arrives. Most save
 * methods catch every exception and only log a fixed message, so a logging failure does not reach
 * the caller.
 */
package kd.ai.gai.core.trace.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.MserviceAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ScriptAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.PromptLog;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.ai.gai.core.trace.entity.VectorRetrieverLog;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Static helper with no instance state; everything shared between calls lives in the app caches
 * returned by EngineCache.getAppCache, keyed by chat session ID or task ID.
 */
public class TraceUtil {

    private static final Log logger = LogFactory.getLog(TraceUtil.class);

    /**
     * Prefix for the LLM start time in the task cache, written by endLLMLog and read by
     * saveAsyncLLMLog. The full key is prefix plus task ID, e.g. "llmTaskStartTime" + "t1".
     */
    public static final String LLM_TASK_START_TIME_PRE = "llmTaskStartTime";
    /**
     * Prefix for the serialized LLM parameters of a task, written by savePromptLog and
     * transformPromptLog and read back as the step input by saveSyncLLMLog and saveAsyncLLMLog.
     */
    public static final String LLM_TASK_LLM_INPUT = "llmTaskLLMInput";
    /**
     * Prefix for the trace ID of a task, written by endLLMLog and read by saveAsyncLLMLog so the
     * asynchronous result is logged under the same trace.
     */
    public static final String LLM_TASK_TRACE = "llmTaskTraceId";

    /**
     * 流程开始时缓存会话ID、流程实例ID和追踪ID
     */
    public static void startFlow(Context context, Flow flow, long processId) {
        // The session ID is created only when missing, but the process and trace IDs are
        // overwritten on every call, so each start of a flow opens a new trace. Any exception is
        // logged without its stack trace and swallowed.
        try {
            logger.info("开始GPT流程日志记录,processId({}),flowId({})", processId, flow.getId());
            String chatSessionId = context.getChatSessionId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            // 把当前会话的session 保存下来
            if (StringUtils.isEmpty(sessionId) || "null".equalsIgnoreCase(sessionId)) {
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(LogUtil.genSessionId()));
            }
            long flowId = flow.getId();
            //把当前流程的实例ID 保存下来
            appCache.put(flowProcessKey(flowId), String.valueOf(processId));
            // 把当前流程的追踪ID 保存下来
            appCache.put(flowTraceKey(flowId), String.valueOf(LogUtil.genTraceId()));
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Writes the step for the flow's start node. The process ID is stored again before the trace
     * is read, so node logs of this run resolve the right process even if startFlow stored a
     * different one. The step is always sent (saveLog TRUE) with the caller's createTime.
     */
    public static void saveFlowStartLog(Result result, Context context, Flow flow, long processId, String userInput, long start, long end, long createTime) {
        try {
            String chatSessionId = context.getChatSessionId();
            // 获取当前流程的processId(流程实例ID)和traceId(追踪ID)
            long flowId = flow.getId();
            logger.info("保存GPT流程开始节点日志,chatSessionId({}),processId({}),flowId({})", chatSessionId, processId, flowId);
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            appCache.put(flowProcessKey(flowId), String.valueOf(processId));
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            String traceId = appCache.get(flowTraceKey(flowId), String.class);
            ErrorCode errorCode = result.getErrorCode();
            // The code comparison ignores case here. On failure the serialized ErrorCode becomes
            // the step output; on success the serialized result data does. The code goes into the
            // tags in both cases.
            if (!Errors.OK.getCode().equalsIgnoreCase(errorCode.getCode())) {
                saveFlowLog(chatSessionId, context.getUserId(), sessionId, traceId, processId,
                        flowId, flow.getStart().getId(), Constant.StepType.GPT_PROCESS_START.getType(),
                        userInput, JSONObject.toJSONString(errorCode), start, end, createTime, Boolean.TRUE, errorCode.getCode());
            } else {
                saveFlowLog(chatSessionId, context.getUserId(), sessionId, traceId, processId,
                        flowId, flow.getStart().getId(), Constant.StepType.GPT_PROCESS_START.getType(),
                        userInput, JSONObject.toJSONString(result.getData()), start, end, createTime, Boolean.TRUE, errorCode.getCode());
            }
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Derives the step type and input from the concrete action class, and the output from the
     * error message or the node's output data. It then hands off to saveFlowLog, which sends the
     * step for every action type except LLMAction.
     */
    public static void saveFlowNodeLog(Result result, Context context, Flow flow, Node node, Message actionMessage, Action action, long start, long end, Map<String, String> data) {
        try {
            String chatSessionId = context.getChatSessionId();
            // 获取当前流程的processId(流程实例ID)和traceId(追踪ID)
            long flowId = flow.getId();
            long nodeId = node.getId();

            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            String processId = appCache.get(flowProcessKey(flowId), String.class);
            String traceId = appCache.get(flowTraceKey(flowId), String.class);
            // A missing process ID becomes 0. A non-numeric value throws NumberFormatException,
            // which the catch below swallows, so no step is saved.
            long pid = StringUtils.isEmpty(processId) ? 0 : Long.parseLong(processId);
            logger.info("保存GPT流程节点日志,chatSessionId({}),processId({}),flowId({}),nodeId({})", chatSessionId, processId,
                    flowId, nodeId);
            String stepType = "";
            String stepInput = "";
            String stepOutput = "";
            ErrorCode errorCode = result.getErrorCode();
            // Unlike saveFlowStartLog, this comparison is case-sensitive. On error the output is
            // just the error message; otherwise it is the data map as JSON, or "" when data is
            // null.
            if (!Errors.OK.getCode().equals(errorCode.getCode())) {
                stepOutput = errorCode.getMessage();
            } else {
                stepOutput = data == null ? "" : JSONObject.toJSONString(data);
            }
            if (action instanceof JavaPluginAction) {
                // The cast assumes a plugin action always comes with a JavaActionMessage. Any
                // other message type raises ClassCastException, which ends in the catch, and no
                // step is written.
                JavaActionMessage message = (JavaActionMessage)actionMessage;
                stepInput = JSONObject.toJSONString(message.getParams());
                // 执行插件的方法日志
                stepType = Constant.StepType.GPT_PROCESS_ACTION.getType();
            } else if (action instanceof LLMAction) {
                LLMActionMessage message = (LLMActionMessage)actionMessage;
                stepInput = message.getUserInput();
                stepType = Constant.StepType.GPT_PROMPT.getType();
            } else if (action instanceof MessageAction) {
                stepType = Constant.StepType.GPT_PROCESS_MESSAGE.getType();
                // 获取输入变量
                MsgNodeMessage messageNode = buildNodeMessage(context, flow, (MessageAction)action);
                stepInput = "";
                stepOutput = buildMsgNodeMessage(messageNode.getElementList());
            } else if (action instanceof MserviceAction) {
                stepType = Constant.StepType.GPT_PROCESS_ACTION.getType();
            } else if (action instanceof ScriptAction) {
                stepType = Constant.StepType.GPT_PROCESS_ACTION.getType();
            }
            // For LLM actions saveLog stays FALSE, so saveFlowLog builds the step but does not
            // send it. The LLM log methods below record their own prompt and generation steps.
            Boolean saveLog = Boolean.FALSE;
            if (!(action instanceof LLMAction)) {
                saveLog = Boolean.TRUE;
            }
            // The creation time here is the moment of logging, whereas saveFlowStartLog takes it
            // from the caller.
            saveFlowLog(chatSessionId, context.getUserId(), sessionId, traceId, pid,
                    flowId, nodeId, stepType, stepInput, stepOutput,
                    start, end, System.currentTimeMillis(), saveLog, errorCode.getCode());
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Produces one element per declared variable, in the same order. An input variable contributes
     * its literal value. Any other variable is filled from the first input mapping whose
     * in-variable name matches, which reads the mapped node's cached output. With no matching
     * mapping, the element's value stays unset.
     */
    private static MsgNodeMessage buildNodeMessage(Context context, Flow flow, MessageAction messageAction) {
        MsgNodeMessage message = new MsgNodeMessage();
        message.setFlowId(flow.getId());
        List<MsgNodeMessage.MessageElement> elementList = new ArrayList<>(messageAction.getVarList().size());
        for (Var var : messageAction.getVarList()) {
            MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
            elementList.add(messageElement);
            messageElement.setType(var.getType());
            if (var.isInput()) {
                messageElement.setValue(var.getValue());
            } else {
                // The mappings are scanned in list order and the break keeps only the first match,
                // so duplicate mappings for one variable never override it.
                for (VarMapper varMapper : messageAction.getInParamMap()) {
                    if (varMapper.getInVarName().equals(var.getName())) {
                        messageElement.setValue(getVarValue(context.getChatSessionId(), flow.getId(), varMapper.getOutNodeId(), varMapper.getOutVarName()));
                        break;
                    }
                }
            }
        }
        message.setElementList(elementList);
        message.setReplaceLastMessage(messageAction.isReplaceLastMessage());
        return message;
    }

    /**
     * Reads the output map another node cached for this chat session and flow. It returns null
     * when that map has no entry for the variable name.
     */
    private static String getVarValue(String chatSessionId, long flowId, int outNodeId, String outVarName) {
        Map<String, String> outDataMap = FlowCacheData.getFlowNodeData(chatSessionId, flowId, outNodeId);
        return outDataMap.get(outVarName);
    }

    /**
     * Joins the values of Text-type elements only, each followed by " \r\n". For example, text
     * elements "a" and "b" plus one non-text element give "a \r\nb \r\n". A null or empty list
     * gives "".
     */
    private static String buildMsgNodeMessage(List<MsgNodeMessage.MessageElement> elementList) {
        StringBuilder inputBuilder = new StringBuilder();
        if (elementList != null && !elementList.isEmpty()) {
            for (MsgNodeMessage.MessageElement item : elementList) {
                // Elements whose type is not Text are skipped. A null type throws here because
                // equals is called on it.
                if (item.getType().equals(MessageType.Text.getValue())) {
                    inputBuilder.append(item.getValue()).append(" \r\n");
                }
            }
        }
        return inputBuilder.toString();
    }

    /**
     * 保存Flow中的节点监控日志
     */
    private static void saveFlowLog(String chatSessionId, long userId, String sessionId, String traceId, long processId,
                                    long flowId, long nodeId, String stepType, String stepInput, String stepOutput, long start, long end, long createTime, Boolean saveLog, String errCode) {
        // Loads the process to tag the step with its number and name plus the error code. The
        // cloud and app IDs come from the cache entries buildTraceId stored under this trace, or
        // "" when none exist. Only when saveLog is set does it send the step, and then it replaces
        // the cached trace and session IDs with the ones the monitor returns, so later steps of
        // this flow and chat reuse them.
        try {
            logger.info("保存GPT流程节点日志,chatSessionId({}),sessionId({}),traceId({}),userId({}),processId({}),flowId({}),nodeId({})",
                    chatSessionId, sessionId, traceId, userId, processId, flowId, nodeId);
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            Process process = ProcessService.getProcessById(processId);

            // When getProcessById gives null, buildProcessTags returns an empty object, and the
            // tags hold only the result part.
            JSONObject tagObject = buildProcessTags(process);
            // For a found process the tags look like
            // {"process":{"number":...,"name":...},"result":{"errCode":...}}.
            String tags = JSONObject.toJSONString(buildResultTags(tagObject, errCode));
            String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
            String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
            StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, traceId, null, userId, processId, tags, null, nodeId,
                    stepType, stepInput,
                    stepOutput, start, end, createTime);
            if (saveLog) {
                StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
                if (result != null) {
                    // The trace ID is stored again under the flow key, so later node logs and
                    // buildTraceId for this flow pick up the monitor's trace ID instead of the one
                    // startFlow generated.
                    appCache.put(flowTraceKey(flowId), String.valueOf(result.getTraceId()));
                    appCache.put(chatSessionKey(chatSessionId), String.valueOf(result.getSessionId()));
                }
            }
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Caches the trace ID and start time under the task's own cache, so saveAsyncLLMLog can log
     * the asynchronous result under this trace with the right latency. It has no catch, so a cache
     * failure reaches the caller.
     */
    public static void endLLMLog(String taskId, long traceId, long start) {
        EngineCache.getAppCache(taskId).put(LLM_TASK_TRACE + taskId, String.valueOf(traceId));
        EngineCache.getAppCache(taskId).put(LLM_TASK_START_TIME_PRE + taskId, start);
    }

    /**
     * Chooses the trace for an LLM call. If the callback names a non-zero flow with a cached
     * trace, that trace is reused so the LLM step joins the flow's trace; in every other case a
     * new ID is generated. It also makes sure a session ID exists and records cloud and app IDs
     * under the chosen trace for later log builders.
     */
    public static long buildTraceId(Context context, LLMMessage message) {
        long traceId = 0;
        try {
            String chatSessionId = context.getChatSessionId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            // 把当前会话的session 保存下来
            if (StringUtils.isEmpty(sessionId) || "null".equalsIgnoreCase(sessionId)) {
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(LogUtil.genSessionId()));
            }
            LLMParsedMessage llmParsedMessage = message.getCallbackMessage();
            if (llmParsedMessage != null) {
                long flowId = llmParsedMessage.getFlowId();
                if (flowId != 0) {
                    String trace = appCache.get(flowTraceKey(flowId), String.class);
                    if (!StringUtils.isEmpty(trace)) {
                        // A non-numeric cached trace throws before traceId is assigned, so the
                        // catch path returns 0.
                        traceId = Long.parseLong(trace);
                    } else {
                        traceId = LogUtil.genTraceId();
                    }
                } else {
                    traceId = LogUtil.genTraceId();
                }
                // Only microservice callbacks store cloud and app IDs. For other callback types
                // nothing is cached, and later logs under this trace get empty cloud and app IDs.
                if (llmParsedMessage instanceof MserviceLLMCallbackMessage) {
                    MserviceLLMCallbackMessage callbackMessage = (MserviceLLMCallbackMessage)llmParsedMessage;
                    String cloudId = callbackMessage.getCloudId();
                    String appId = callbackMessage.getAppId();
                    appCache.put(traceCloudKey(traceId), cloudId);
                    appCache.put(traceAppKey(traceId), appId);
                }
            } else {
                // Without a callback, the call is logged under a new trace with the fixed cloud
                // "ai" and app "gai".
                traceId = LogUtil.genTraceId();
                String cloudId = "ai";
                String appId = "gai";
                appCache.put(traceCloudKey(traceId), cloudId);
                appCache.put(traceAppKey(traceId), appId);
            }
            return traceId;
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
        // Reached only after an exception. It returns the trace chosen so far, which is 0 if the
        // failure came before the assignment.
        return traceId;
    }

    /**
     * Puts together the pieces cached earlier for the task: the Prompt from the chat cache under
     * "prompt" plus the task ID, the LLM input from savePromptLog, and the start time and trace
     * from endLLMLog. If the start time is missing it falls back to now, so latency comes out near
     * 0; if the trace is missing a new one is generated, so the step lands in a separate trace.
     */
    public static void saveAsyncLLMLog(Context context, LLMParsedMessage message) {
        try {
            String chatSessionId = context.getChatSessionId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            long flowId = message.getFlowId();
            int nodeId = message.getNodeId();
            String taskId = message.getTaskId();
            // When no Prompt is cached this is null, and saveLLMLog then fails on prompt.getLlm()
            // inside its own catch, so no generation step is saved.
            Prompt prompt = appCache.get("prompt" + taskId, Prompt.class);
            String llmInput = EngineCache.getAppCache(taskId).get(LLM_TASK_LLM_INPUT + taskId, String.class);
            String start = EngineCache.getAppCache(taskId).get(LLM_TASK_START_TIME_PRE + taskId, String.class);
            String trace = EngineCache.getAppCache(taskId).get(LLM_TASK_TRACE + taskId, String.class);
            long startTime = StringUtils.isEmpty(start) ? System.currentTimeMillis() : Long.parseLong(start);
            long end = System.currentTimeMillis();
            long traceId = StringUtils.isEmpty(trace) ? LogUtil.genTraceId() : Long.parseLong(trace);
            String stepOutput = "";
            String errCode = message.getErrCode();
            // A null error code is not equal to the OK code, so it takes the error branch and logs
            // the error message as output.
            if (!Errors.OK.getCode().equals(errCode)) {
                stepOutput = message.getErrMsg();
            } else {
                stepOutput = message.getLlmValue();
            }
            saveLLMLog(context, traceId, flowId, nodeId, prompt, llmInput, stepOutput, startTime, end, errCode, 0);
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * For streamed results only the final chunk triggers a save, and its LLM value is logged as it
     * stands, without joining earlier chunks. Non-stream results are saved at once.
     */
    public static void saveIfStreamAsyncLLMLog(Context context, LLMParsedMessage message) {
        if (message.isStream()) {
            if (message.isEnd()) {
                saveAsyncLLMLog(context, message);
            }
        } else {
            saveAsyncLLMLog(context, message);
        }
    }

    /**
     * Accumulates streamed microservice chunks in the task cache under
     * "llmTaskMserviceLLMOutputCache" plus the task ID. On the end chunk it appends that chunk,
     * writes the full text back into the message and saves it. For example, chunks "Hel", "lo" and
     * an end chunk "!" give "Hello!", and a null chunk counts as "". Callers see the joined text
     * in the message after the end call.
     */
    public static void saveMserviceStreamAsyncLLMLog(Context context, LLMParsedMessage message) {
        if (message.isStream()) {
            String taskId = message.getTaskId();
            String cacheKey = "llmTaskMserviceLLMOutputCache";
            if (message.isEnd()) {
                String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", "llmTaskMserviceLLMOutputCache", taskId), String.class);
                String cacheMessages = String.format("%s%s",
                        StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(message.getLlmValue(), ""));
                message.setLlmValue(cacheMessages);
                saveAsyncLLMLog(context, message);
            } else {
                String llmValue = message.getLlmValue();
                String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", "llmTaskMserviceLLMOutputCache", taskId), String.class);
                String cacheMessages = String.format("%s%s",
                        StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(llmValue, ""));
                EngineCache.getAppCache(taskId).put(String.format("%s%s", "llmTaskMserviceLLMOutputCache", taskId), cacheMessages);
            }
        } else {
            saveAsyncLLMLog(context, message);
        }
    }

    /**
     * Works like the microservice variant but accumulates under its own prompt-test key, so the
     * two kinds of stream for the same task ID keep separate text.
     */
    public static void savePromptTestStreamAsyncLLMLog(Context context, LLMParsedMessage message) {
        if (message.isStream()) {
            String taskId = message.getTaskId();
            String cacheKey = "llmTaskPromptTestLLMOutputCache";
            if (message.isEnd()) {
                String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", "llmTaskPromptTestLLMOutputCache", taskId), String.class);
                String cacheMessages = String.format("%s%s",
                        StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(message.getLlmValue(), ""));
                message.setLlmValue(cacheMessages);
                saveAsyncLLMLog(context, message);
            } else {
                String llmValue = message.getLlmValue();
                String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", "llmTaskPromptTestLLMOutputCache", taskId), String.class);
                String cacheMessages = String.format("%s%s",
                        StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(llmValue, ""));
                EngineCache.getAppCache(taskId).put(String.format("%s%s", "llmTaskPromptTestLLMOutputCache", taskId), cacheMessages);
            }
        } else {
            saveAsyncLLMLog(context, message);
        }
    }

    /**
     * Logs a finished synchronous LLM call. Flow and node IDs come from the callback, or stay 0
     * without one, in which case saveLLMLog skips the process lookup. The input is whatever
     * savePromptLog cached for the task, which is null if it was never cached.
     */
    public static void saveSyncLLMLog(String taskId, Context context, LLMMessage message, String llmValue, Prompt prompt, long traceId, long start, long end,
                                      String errCode) {
        try {
            LLMParsedMessage llmParsedMessage = message.getCallbackMessage();
            long flowId = 0;
            long nodeId = 0;
            if (llmParsedMessage != null) {
                flowId = llmParsedMessage.getFlowId();
                nodeId = llmParsedMessage.getNodeId();
            }
            String llmInput = EngineCache.getAppCache(taskId).get(LLM_TASK_LLM_INPUT + taskId, String.class);
            saveLLMLog(context, traceId, flowId, nodeId, prompt, llmInput, llmValue, start, end, errCode, 0);
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * 保存LLM的监控日志
     */
    private static void saveLLMLog(Context context, long traceId, long flowId, long nodeId, Prompt prompt,
                                   String stepInput, String stepOutput, long start, long end, String errCode, int token) {
        // Writes a GPT_GENERATION step carrying the model number of the prompt's LLM, tags with
        // process, prompt and error code, and the whole prompt as metadata. Afterwards only the
        // session ID is refreshed from the result, not the trace. Every caller in this class
        // passes 0 tokens.
        try {
            String chatSessionId = context.getChatSessionId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            // A null prompt throws here and lands in the catch, so no step is saved.
            LLM llm = prompt.getLlm();
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            long processId = 0L;
            Process process = null;
            // A flow ID of 0 means the call ran outside a flow, so the process ID stays 0 and the
            // tags carry no process part.
            if (flowId != 0) {
                String pid = appCache.get(flowProcessKey(flowId), String.class);
                processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
                process = ProcessService.getProcessById(processId);
            }
            logger.info("保存GPT LLM日志,chatSessionId({}),processId({}),flowId({}),nodeId({})",
                    chatSessionId, processId, flowId, nodeId);
            String trace = String.valueOf(traceId);
            String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
            String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
            JSONObject tagObj = buildLLMPromptTags(process, prompt);
            String tags = JSONObject.toJSONString(buildResultTags(tagObj, errCode));
            String metadata = JSONObject.toJSONString(buildLLMPromptMetadata(prompt));
            StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace,
                    llm.getNumber(), context.getUserId(), processId, tags, metadata, nodeId,
                    Constant.StepType.GPT_GENERATION.getType(), stepInput, stepOutput, start, end, System.currentTimeMillis(), token);
            StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
            if (result != null) {
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(result.getSessionId()));
            }
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Caches the serialized LLM parameters under the task first, so the later sync or async LLM
     * log uses them as its input. It then writes a GPT_PROMPT step with the user input as input
     * and those parameters as output. The user ID comes from RequestContext rather than a Context,
     * and the tags carry no error code.
     */
    public static void savePromptLog(String taskId, String chatSessionId, long traceId,
                                     String modelName, String userInput, String llmParamString,
                                     long flowId, long nodeId, Prompt prompt,
                                     long start, long end) {
        try {

            long userId = RequestContext.get().getCurrUserId();
            // With an empty task ID nothing is cached, so a later LLM log for the call finds no
            // input.
            if (!StringUtils.isEmpty(taskId)) {
                EngineCache.getAppCache(taskId).put(LLM_TASK_LLM_INPUT + taskId, llmParamString);
            }
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            long processId = 0;
            Process process = null;
            if (flowId != 0) {
                String pid = appCache.get(flowProcessKey(flowId), String.class);
                processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
                process = ProcessService.getProcessById(processId);
            }

            String trace = String.valueOf(traceId);
            String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
            String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
            String tags = JSONObject.toJSONString(buildLLMPromptTags(process, prompt));
            String metadata = JSONObject.toJSONString(buildLLMPromptMetadata(prompt));
            StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace,
                    modelName, userId, processId, tags, metadata, nodeId,
                    Constant.StepType.GPT_PROMPT.getType(), userInput, llmParamString, start, end, System.currentTimeMillis());
            StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
            if (result != null) {
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(result.getSessionId()));
            }
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * 保存 VectorRetriever 监控日志
     */
    public static void saveVectorRetrieverLog(String chatSessionId, long traceId,
                                              String userInput, String vectorOutput,
                                              long flowId, long nodeId, Prompt prompt,
                                              long start, long end) {
        // Writes a GPT_VECTOR_RETRIEVER step with the user input as input and the retrieved text
        // as output. The model name is the embedding model of the prompt's first knowledge
        // repository, or "" when the prompt has no repositories or the user input is empty.
        try {
            long userId = RequestContext.get().getCurrUserId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            long processId = 0;
            Process process = null;
            if (flowId != 0) {
                String pid = appCache.get(flowProcessKey(flowId), String.class);
                processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
                process = ProcessService.getProcessById(processId);
            }
            // Unlike the tag builder, parseModelName does not accept a null prompt; it throws, and
            // the catch leaves this step unsaved.
            String modelName = parseModelName(prompt, userInput);
            String tags = JSONObject.toJSONString(buildLLMPromptTags(process, prompt));
            String trace = String.valueOf(traceId);
            String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
            String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
            String metadata = JSONObject.toJSONString(buildLLMPromptMetadata(prompt));
            StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace,
                    modelName, userId, processId, tags, metadata, nodeId,
                    Constant.StepType.GPT_VECTOR_RETRIEVER.getType(), userInput, vectorOutput,
                    start, end, System.currentTimeMillis());
            StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
            if (result != null) {
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(result.getSessionId()));
            }
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * 保存 Trace 监控日志输入
     */
    public static void saveTraceVectorAndPromptLog(String chatSessionId, long traceId,
                                                   VectorRetrieverLog vectorRetrieverLog,
                                                   PromptLog promptLog) {
        // Sends the vector-retrieval step and then the prompt step in one batch under one trace.
        // It has no catch, so failures, including a non-numeric cached session ID, reach the
        // caller. The session ID is read from the cache of the chatSessionId argument, while each
        // step is built from its own log's chat session, and the service's reply is not cached.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        List<StepLog> logs = new ArrayList<>();
        logs.add(transformVectorRetrieverLog(traceId, vectorRetrieverLog));
        logs.add(transformPromptLog(traceId, promptLog));
        MonitorServiceHelper.saveTraceSteps(StringUtils.isEmpty(sessionId) ? 0 : Long.parseLong(sessionId),
                traceId, logs);
    }

    /**
     * 转换 VectorRetrieverLog 为 StepLog
     */
    private static StepLog transformVectorRetrieverLog(long traceId, VectorRetrieverLog vectorRetrieverLog) {
        // Builds the same step as saveVectorRetrieverLog from a VectorRetrieverLog but returns it
        // unsent, so it can go into a batch. It reads the chat session and user from the log and
        // RequestContext.
        long flowId = vectorRetrieverLog.getFlowId();
        long nodeId = vectorRetrieverLog.getNodeId();
        String chatSessionId = vectorRetrieverLog.getChatSessionId();
        Prompt prompt = vectorRetrieverLog.getPrompt();
        String userInput = vectorRetrieverLog.getUserInput();
        String vectorOutput = vectorRetrieverLog.getVectorOutput();
        long start = vectorRetrieverLog.getStart();
        long end = vectorRetrieverLog.getEnd();
        long userId = RequestContext.get().getCurrUserId();

        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        long processId = 0;
        Process process = null;
        if (flowId != 0) {
            String pid = appCache.get(flowProcessKey(flowId), String.class);
            processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
            process = ProcessService.getProcessById(processId);
        }
        String modelName = parseModelName(prompt, userInput);
        String tags = JSONObject.toJSONString(buildLLMPromptTags(process, prompt));
        String trace = String.valueOf(traceId);
        String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
        String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
        String metadata = JSONObject.toJSONString(buildLLMPromptMetadata(prompt));
        StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace,
                modelName, userId, processId, tags, metadata, nodeId,
                Constant.StepType.GPT_VECTOR_RETRIEVER.getType(), userInput, vectorOutput,
                start, end, System.currentTimeMillis());
        return stepLog;
    }

    /**
     * 转换 PromptLog 为 StepLog
     */
    private static StepLog transformPromptLog(long traceId, PromptLog promptLog) {
        // Builds the same step as savePromptLog from a PromptLog and returns it unsent. It still
        // caches the LLM parameters under the task ID, so a later LLM log of the task finds its
        // input.
        long flowId = promptLog.getFlowId();
        long nodeId = promptLog.getNodeId();
        String taskId = promptLog.getTaskId();
        String llmParamString = promptLog.getLlmParamString();
        String chatSessionId = promptLog.getChatSessionId();
        Prompt prompt = promptLog.getPrompt();
        String modelName = promptLog.getModelName();
        String userInput = promptLog.getUserInput();
        long start = promptLog.getStart();
        long end = promptLog.getEnd();
        long userId = RequestContext.get().getCurrUserId();

        if (!StringUtils.isEmpty(taskId)) {
            EngineCache.getAppCache(taskId).put(LLM_TASK_LLM_INPUT + taskId, llmParamString);
        }
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        long processId = 0;
        Process process = null;
        if (flowId != 0) {
            String pid = appCache.get(flowProcessKey(flowId), String.class);
            processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
            process = ProcessService.getProcessById(processId);
        }
        String trace = String.valueOf(traceId);
        String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
        String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
        String tags = JSONObject.toJSONString(buildLLMPromptTags(process, prompt));
        String metadata = JSONObject.toJSONString(buildLLMPromptMetadata(prompt));
        StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace,
                modelName, userId, processId, tags, metadata, nodeId,
                Constant.StepType.GPT_PROMPT.getType(), userInput, llmParamString, start, end, System.currentTimeMillis());
        return stepLog;
    }

    /**
     * 有知识库且userInput不为空时，返回首个知识库的向量模型编码，否则返回空串
     */
    private static String parseModelName(Prompt prompt, String userInput) {
        // Only the first repository ID is looked up, so further repositories never affect the
        // model name. A null prompt throws here.
        List<Long> repoIdList = prompt.getRepoIds();
        logger.info("上下文repoIdList:{}", JSON.toJSON(repoIdList));
        String modelName = "";
        if(repoIdList != null && !repoIdList.isEmpty() && !kd.bos.dataentity.utils.StringUtils.isEmpty(userInput)) {
            RepoVO repoInfo = RepoService.getRepoInfo(repoIdList.get(0));
            LLM embeddingModel = repoInfo.getLlm();
            modelName = embeddingModel.getNumber();
        }
        return modelName;
    }

    /**
     * 创建StepLog
     */
    private static StepLog buildStepLog(String cloudId, String appId, String chatSessionId, String sessionId, String traceId,
                                        String modelName, long userId, long processId,
                                        String tags, String metadata, long nodeId,
                                        String stepType, String stepInput, String stepOutput, long start, long end, long createTime) {
        // Overload for steps without token counts; it passes 0 as the total token.
        return buildStepLog(cloudId, appId, chatSessionId, sessionId, traceId, modelName, userId, processId, tags, metadata, nodeId,
                stepType, stepInput, stepOutput, start, end, createTime, 0);
    }

    /**
     * 创建StepLog
     */
    private static StepLog buildStepLog(String cloudId, String appId, String chatSessionId, String sessionId, String traceId,
                                        String modelName, long userId, long processId,
                                        String tags, String metadata, long nodeId,
                                        String stepType, String stepInput, String stepOutput, long start, long end, long createTime, int token) {
        // String session and trace IDs become longs, with empty values mapped to 0. A non-numeric
        // value throws NumberFormatException to the caller's catch. Latency is end minus start in
        // milliseconds, e.g. start 1000 and end 1250 give 250. A createTime of 0 means now.
        logger.info("保存Step日志,cloudId({}),appId({}),chatSessionId({}),processId({}),nodeId({}),stepType({})",
                cloudId, appId, chatSessionId, processId, nodeId, stepType);
        StepLog stepLog = new StepLog();
        stepLog.setChatSessionId(chatSessionId);
        stepLog.setSessionId(StringUtils.isEmpty(sessionId) ? 0 : Long.parseLong(sessionId));
        stepLog.setTraceId(StringUtils.isEmpty(traceId) ? 0 : Long.parseLong(traceId));
        stepLog.setUserId(userId);
        stepLog.setCloudId(cloudId);
        stepLog.setAppId(appId);
        stepLog.setModelName(modelName);
        stepLog.setTags(tags);
        stepLog.setGptProcessId(processId);
        stepLog.setGptProcessNodeId(nodeId);
        stepLog.setStepType(stepType);
        stepLog.setStepOutput(stepOutput);
        stepLog.setStepInput(stepInput);
        stepLog.setMetadata(metadata);
        stepLog.setStepBeginTime(new Date(start));
        stepLog.setStepFinishTime(new Date(end));
        stepLog.setTotalToken(token);
        // The difference is already an integer, so setScale(0) leaves the value unchanged and
        // needs no rounding.
        stepLog.setLatency(new BigDecimal(end - start).setScale(0));
        stepLog.setCreateTime(createTime == 0 ? new Date() : new Date(createTime));
        return stepLog;
    }

    /**
     * Wraps the whole Prompt object under "prompt", so the caller's fastjson serialization stores
     * every exposed prompt property as metadata.
     */
    private static JSONObject buildLLMPromptMetadata(Prompt prompt) {
        JSONObject object = new JSONObject();
        object.put("prompt", prompt);
        return object;
    }

    /**
     * 构建标签，存储gpt的流程信息
     */
    private static JSONObject buildProcessTags(Process process) {
        // A null process gives an empty object, otherwise e.g.
        // {"process":{"number":"P1","name":"Demo"}}. Callers then add prompt or result parts to
        // the same object.
        JSONObject object = new JSONObject();
        if (process != null) {
            object.put("process", new JSONObject());
            object.getJSONObject("process").put("number", process.getNumber());
            object.getJSONObject("process").put("name", process.getName());
        }
        return object;
    }

    /**
     * Changes the given object in place, adding "result":{"errCode":...}, and returns that same
     * instance.
     */
    private static JSONObject buildResultTags(JSONObject tagObject, String errCode) {
        JSONObject object = new JSONObject();
        object.put("errCode", errCode);
        tagObject.put("result", object);
        return tagObject;
    }

    /**
     * Process tags plus a "prompt" part with the prompt's number and name. A null prompt adds
     * nothing, so both null inputs give {}.
     */
    private static JSONObject buildLLMPromptTags(Process process, Prompt prompt) {
        JSONObject object = buildProcessTags(process);
        if (prompt != null) {
            object.put("prompt", new JSONObject());
            object.getJSONObject("prompt").put("number", prompt.getNumber());
            object.getJSONObject("prompt").put("name", prompt.getName());
        }
        return object;
    }

    /**
     * 生成流程追踪ID的缓存key
     */
    private static String flowTraceKey(long flowId) {
        // Flow keys hold only the flow ID and are unique only inside the chat session's cache,
        // e.g. flow 42 gives "FLOW-TRACE-42".
        return String.format("FLOW-TRACE-%s", flowId);
    }

    /**
     * 生成会话sessionID的缓存key
     */
    private static String chatSessionKey(String chatSessionId) {
        // The chat session ID appears in the key as well as in the cache choice, e.g. "abc" gives
        // "CHAT-SESSION-abc".
        return String.format("CHAT-SESSION-%s", chatSessionId);
    }

    /**
     * 生成流程processId的缓存key
     */
    private static String flowProcessKey(long flowId) {
        return String.format("FLOW-PROCESS-%s", flowId);
    }

    /**
     * The long overload delegates to the string form, so a trace passed as 7 or "7" maps to the
     * same key "TRACE-CLOUD-7" whichever caller writes or reads it.
     */
    private static String traceCloudKey(long traceId) {
        return traceCloudKey(String.valueOf(traceId));
    }

    private static String traceCloudKey(String traceId) {
        return String.format("TRACE-CLOUD-%s", traceId);
    }

    /**
     * Same delegation as for the cloud key, so writers and readers agree on "TRACE-APP-" plus the
     * trace ID.
     */
    private static String traceAppKey(long traceId) {
        return traceAppKey(String.valueOf(traceId));
    }

    private static String traceAppKey(String traceId) {
        return String.format("TRACE-APP-%s", traceId);
    }
}
