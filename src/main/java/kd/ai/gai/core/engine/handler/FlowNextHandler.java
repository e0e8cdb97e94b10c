/*
 * Advances one flow instance by one node for each FlowNextMessage. It chooses the next node from
 * the previous node's outgoing transfers and builds a message for that node's action. It runs that
 * message through HandlerFactory, records a trace, and then hands the flow on by dispatching a new
 * FlowNextMessage through next. Transfer conditions become one boolean script whose variables,
 * like action inputs and user input, are read from node outputs cached in FlowCacheData per chat
 * session and flow. Stop, end-node, error and FAKE_OK outcomes each become an EndFlowMessage or
 * FlowErrorMessage run through the same factory, and a paused node resumes through callBack.
 */
package kd.ai.gai.core.engine.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.domain.dto.Operation;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.ActionCallbackMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.FlowNextMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.OperationType;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.OperationService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.ScriptEngine;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class FlowNextHandler implements IMessageHandler<FlowNextMessage> {
    private static final Log log = LogFactory.getLog(FlowNextHandler.class);
    /**
     * Number of past chat messages requested when an action maps the system.chat_history variable.
     */
    private static final int USER_HISTORY_COUNT=200;
    /**
     * Prefix of the aliases (__GAI_V_0, __GAI_V_1, ...) that stand in for each distinct
     * nodeId.varName pair inside a condition script.
     */
    private static final String VAR_PREFIX="__GAI_V_";

    /**
     * Token separator used when assembling condition scripts.
     */
    private static final char SPACE = ' ';

    @Override
    public Result process(Context context, FlowNextMessage message) {
        log.info("next message：{} ", JsonUtil.toJson(message));

        // The stop check comes before the flow lookup, so a stopped flow ends as a normal end with
        // no error code.
        if(StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())){
            log.warn("flow {} is stopped.", message.getFlowId());
            return endFlow(context, message.getFlowId(), false, null);
        }

        // Flows are cached per chat session; a missing entry means the instance is gone, which
        // ends the flow as an error.
        Flow flow = FlowCacheData.getFlowById(message.getChatSessionId(), message.getFlowId());
        if (flow == null) {
            log.warn("流程【{}】实例不存在或者已经结束。 ", message.getFlowId());
            return endFlow(context, message.getFlowId(), true, Errors.flowInstanceNotExisted(message.getFlowId()));
        }
        Node nextNode = nextNode(context, flow, message.getPreNodeId());
        // The end node is never executed: reaching it, or getting null from nextNode, finishes the
        // flow without error.
        if (nextNode == null || nextNode.getId() == flow.getEnd().getId()) {
            return endFlow(context, flow.getId(), false, null);
        }
        log.info("next node：{} ", JsonUtil.toJson(nextNode));

        // Any node reached here other than the end node is treated as an Action.
        Action nextAction = (Action) nextNode;
        // Message building sits outside the try, so its exceptions are not turned into flowError
        // here and propagate to the caller.
        Message actionMessage = buildMessage(context, flow, nextAction);
        try {
            log.info("开始执行Action:{}", JsonUtil.toJson(actionMessage));
            final long start = System.currentTimeMillis();
            Result result = HandlerFactory.runHandler(context, actionMessage);
            final long end = System.currentTimeMillis();
            log.info("完成Action:{},result:{}", JsonUtil.toJson(actionMessage), JsonUtil.toJson(result));

            // The trace gets the action timing and the node's cached output as it stands after the
            // action ran.
            TraceUtil.saveFlowNodeLog(result, context, flow, nextNode, actionMessage, nextAction, start, end, FlowCacheData.getFlowNodeData(context.getChatSessionId(), flow.getId(), nextNode.getId()));

            // An END result is returned unchanged and the flow is not advanced further.
            if(result.getStatus() == Result.Status.END){
                return result;
            }
            // FAKE_OK is checked before the general error branch so that it ends the flow through
            // flowEnd, carrying the code's message, instead of flowError.
            if (!result.getErrorCode().equals(Errors.OK)) {
                if (result.getErrorCode().equals(Errors.FAKE_OK)) {
                    return flowEnd(context, flow.getId(), result.getErrorCode(), result.getErrorCode().getMessage());
                } else {
                    return flowError(context, flow.getId(), result.getErrorCode());
                }
            } else {
                // The flow pauses on a callback result and is later resumed by callBack with this
                // node's id as the previous node.
                if (result.isCallback()) {
                    //当前Node需要回调。
                    return result;
                }
            }
        } catch (Exception exp) {
            // Any exception from running the action is mapped through getErrorCode and reported as
            // a flow error.
            log.error(String.format("执行消息{%s}发生异常",JsonUtil.toJson(actionMessage)), exp);
            ErrorCode errorCode = getErrorCode(exp);
            return flowError(context, flow.getId(), errorCode);
        }

        // Successful, non-callback actions continue the flow with this node as the previous node.
        return next(context, message.getFlowId(), nextNode.getId());
    }

    /**
     * Returns the target of the first outgoing transfer, in getTransferOutList order, whose
     * condition rows all evaluate true. Transfers without condition rows are set aside as
     * fallbacks, and the first of them is used only when no conditional transfer matched. For
     * example, with [t1 conditional false, t2 unconditional, t3 conditional true] the result is
     * t3's target. Returns null for the end node and throws when the node has no outgoing
     * transfers or nothing matches.
     */
    public Node nextNode(Context context, Flow flow, int nodeId) {
        if (nodeId == flow.getEnd().getId()) {//nodeId是end节点
            return null;
        }
        Node node = flow.findNodeById(nodeId);
        if (node.getTransferOutList() == null || node.getTransferOutList().isEmpty()) {
            throw new KDBizException(Errors.flowDefineError(node.getDesc()));
        }
        List<Transfer> noConditionTransfers = new ArrayList<>(2);
        for (int transferId : node.getTransferOutList()) {
            Transfer transfer = flow.findTransferById(transferId);
            Condition condition = transfer.getCondition();
            if (condition == null || condition.getConditionRows() == null || condition.getConditionRows().isEmpty()) {
                noConditionTransfers.add(transfer);
                continue;
            }
            if (execCondition(context, flow, condition)) {
                return flow.findNodeById(transfer.getToNodeId());
            }
        }
        if (noConditionTransfers.isEmpty()) {
            throw new KDBizException(Errors.flowRunError(flow.getNumber() + " : " + flow.getName()));
        }
        Transfer transfer = noConditionTransfers.get(0);
        return flow.findNodeById(transfer.getToNodeId());
    }


    /**
     * Joins all rows with && into one script, so every row must hold. Two rows reading node 3's
     * score share the alias __GAI_V_0, whose value is put into scriptCtx once. A right-hand
     * variable from another node then gets __GAI_V_1.
     */
    public boolean execCondition(Context context, Flow flow, Condition condition) {
        Map<String, String> varMap = new HashMap<>();
        Map<String, Object> scriptCtx = new HashMap<>();
        AtomicInteger varIndex = new AtomicInteger();

        StringBuilder script = new StringBuilder();
        for (Condition.Row row : condition.getConditionRows()) {
            // One invalid row aborts the whole evaluation with an error naming the condition.
            if (!row.check()) {
                throw new KDBizException(Errors.conditionConfigError(condition.getName()));
            }

            String leftVarName = String.format("%s.%s", row.getLeftNodeId(), row.getLeftVarName());
            // computeIfAbsent keeps an alias stable for repeated references, and the counter only
            // advances for a new nodeId.varName key.
            String varAlias = varMap.computeIfAbsent(leftVarName, k-> VAR_PREFIX + varIndex.getAndIncrement());
            String varValueLeft = getVarValue(context.getChatSessionId(), flow.getId(), row.getLeftNodeId(), row.getLeftVarName());
            // When the cached value is null, computeIfAbsent records no mapping, so the alias
            // stays unbound in the script context.
            scriptCtx.computeIfAbsent(varAlias, k-> varValueLeft);

            if(script.length()>0){
                script.append(" && ");
            }
            script.append(varAlias).append(SPACE).append(row.getOperator()).append(SPACE);
            // Null checks are unary, so no right operand is appended.
            if(Condition.Operator.ISNOTNULL == row.getOperator() || Condition.Operator.ISNULL == row.getOperator()){
                continue;
            }
            // A TEXT operand is placed verbatim between double quotes as a string literal.
            if(Condition.ValueType.TEXT == row.getValueType()) {
                script.append(SPACE).append('\"').append(row.getText()).append('\"').append(SPACE);
                continue;
            }
            // Otherwise the right operand is another node's variable, aliased the same way as the
            // left.
            String rightVarName = String.format("%s.%s", row.getRightNodeId(), row.getRightVarName());
            varAlias = varMap.computeIfAbsent(rightVarName, k-> VAR_PREFIX + varIndex.getAndIncrement());
            String varValueRight = getVarValue(context.getChatSessionId(), flow.getId(), row.getRightNodeId(), row.getRightVarName());
            scriptCtx.computeIfAbsent(varAlias, k-> varValueRight);
            script.append(SPACE).append(varAlias).append(SPACE);
        }

        return (Boolean) ScriptEngine.getEngine().runScript(script.toString(), scriptCtx);
    }


    /**
     * Maps each action input name to a value. system.chat_history and system.chat_sessionid are
     * computed here, and every other name is read from the mapped node's cached output. A bare
     * user_input is looked up under the system.user_input key.
     */
    private Map<String, String> buildInputData(Context context, Flow flow, Action action) {
        Map<String, String> data = new HashMap<>();
        if (action.getInParamMap() != null) {
            for (VarMapper varMapper : action.getInParamMap()) {
                if ("system.chat_history".equals(varMapper.getOutVarName())) {
                    UserHistoryMessage[] userHistoryMessage = ChatHistoryService.getByChatSessionId(USER_HISTORY_COUNT, context.getChatSessionId());
                    // Up to USER_HISTORY_COUNT history messages are passed as one JSON string.
                    data.put(varMapper.getInVarName(), JsonUtil.toJson(userHistoryMessage));
                    continue;
                }
                if ("system.chat_sessionid".equals(varMapper.getOutVarName())) {
                    data.put(varMapper.getInVarName(), context.getChatSessionId());
                    continue;
                }

                String outVarName = varMapper.getOutVarName();
                if("user_input".equals(outVarName)){
                    outVarName="system.user_input";
                }
                data.put(varMapper.getInVarName(), getVarValue(context.getChatSessionId(), flow.getId(), varMapper.getOutNodeId(), outVarName));

            }
        } else {
            log.warn("action {} 没有配置输入参数的值映射关系。", action.getId());
        }
        // These page ids are put after the mappings, so they replace any mapped input of the same
        // name for Java plugin actions.
        if(action instanceof JavaPluginAction){
            data.put("PAGE_ID", context.getBizPageId());
            data.put("ROOT_PAGE_ID", context.getRootPageId());
        }
        return data;
    }

    /**
     * Reads one variable from the cached output map of the given node in this session's flow.
     */
    private String getVarValue(String chatSessionId, long flowId, int outNodeId, String outVarName) {
        Map<String, String> outDataMap = FlowCacheData.getFlowNodeData(chatSessionId, flowId, outNodeId);
        return outDataMap.get(outVarName);
    }

    /**
     * Java and LLM actions receive inputs from buildInputData, message actions resolve their own
     * variables, and any other action type is rejected.
     */
    private Message buildMessage(Context context, Flow flow, Action action) {
        if (action instanceof JavaPluginAction) {
            JavaActionMessage message = buildJavaActionMessage(context, flow, (JavaPluginAction) action);
            message.setParams(buildInputData(context, flow, action));
            return message;
        }
        if (action instanceof LLMAction) {
            LLMActionMessage message = buildLLMActionMessage(context, flow, (LLMAction) action);
            message.setParams(buildInputData(context, flow, action));
            return message;
        }
        if (action instanceof MessageAction) {
            return buildNodeMessage(context, flow, (MessageAction) action);
        }

        throw new KDBizException(Errors.notSupportActionType(action.getClass().getName()));
    }

    /**
     * Builds one element per declared variable, in order. Input variables keep their literal
     * value. Others take the cached value from the first input mapping whose input name equals the
     * variable name, and with no such mapping the element's value is left unset.
     */
    public MsgNodeMessage buildNodeMessage(Context context, Flow flow, MessageAction messageAction) {
        MsgNodeMessage message = new MsgNodeMessage();
        message.setFlowId(flow.getId());

        List<MsgNodeMessage.MessageElement> elementList = new ArrayList<>(messageAction.getVarList().size());
        for (Var var : messageAction.getVarList()) {
            MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
            elementList.add(messageElement);
            messageElement.setType(var.getType());
            if (var.isInput()) {
                messageElement.setValue(var.getValue());
                continue;
            }
            for (VarMapper varMapper : messageAction.getInParamMap()) {
                if (varMapper.getInVarName().equals(var.getName())) {
                    messageElement.setValue(getVarValue(context.getChatSessionId(), flow.getId(), varMapper.getOutNodeId(), varMapper.getOutVarName()));
                    break;
                }
            }
        }

        message.setElementList(elementList);
        message.setReplaceLastMessage(messageAction.isReplaceLastMessage());

        return message;
    }

    public JavaActionMessage buildJavaActionMessage(Context context, Flow flow, JavaPluginAction javaPluginAction) {
        JavaActionMessage message = new JavaActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setPageId(context.getBizPageId());
        message.setFlowId(flow.getId());
        message.setNodeId(javaPluginAction.getId());

        // The configured operation supplies the target app, service class and action name, and a
        // Client operation type marks the call as a front operation.
        Operation operation = OperationService.getOperationById(javaPluginAction.getActionId());
        if (operation == null) {
            throw new KDBizException(Errors.operationNotExistedError(String.valueOf(javaPluginAction.getActionId())));
        }

        message.setAppId(operation.getAppid());
        message.setClassName(operation.getServiceName());
        message.setActionName(operation.getAction());
        message.setFrontOperation(operation.getOperationType() == OperationType.Client);

        return message;
    }

    public LLMActionMessage buildLLMActionMessage(Context context, Flow flow, LLMAction llmAction) {
        LLMActionMessage message = new LLMActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(llmAction.getId());
        message.setStream(llmAction.isStream());
        message.setPromptId(llmAction.getLlmPromptId());

        VarMapper repoMapper = llmAction.getRepoMapper();
        if (repoMapper != null) {
            // Knowledge repository ids come as a comma-separated variable: "12, 34" gives [12,
            // 34]. A non-numeric part throws NumberFormatException, while a null or empty value
            // leaves the list unset.
            String repoIDStr = getVarValue(context.getChatSessionId(), flow.getId(), repoMapper.getOutNodeId(), repoMapper.getOutVarName());
            if (StringUtils.isNotEmpty(repoIDStr)) {
                String[] idArray = repoIDStr.split(",");
                List<Long> repoIdList = new ArrayList<>(idArray.length);
                for (String idStr : idArray) {
                    repoIdList.add(Long.parseLong(idStr.trim()));
                }
                message.setRepoIdList(repoIdList);
            }
        }

        message.setUserInput(getUserInput(context, flow, llmAction));
        message.setMergeLastMessageCard(llmAction.isMergeLastMessageCard());
        return message;
    }

    /**
     * Uses the configured user-input mapping when present, otherwise the start node's
     * system.user_input. A null or empty result becomes "".
     */
    public String getUserInput(Context context, Flow flow, LLMAction llmAction) {
        Map<String, String> inputMap = FlowCacheData.getFlowNodeData(context.getChatSessionId(), flow.getId(), flow.getStart().getId());
        String userInput;
        if (llmAction.getUserInputMapper() != null) {
            userInput = getVarValue(context.getChatSessionId(), flow.getId(), llmAction.getUserInputMapper().getOutNodeId(), llmAction.getUserInputMapper().getOutVarName());
        } else {
            userInput = inputMap.get("system.user_input");
        }
        if (StringUtils.isEmpty(userInput)) userInput = "";
        return userInput;
    }

    /**
     * Normal ends pass isError false with a null error code.
     */
    public static Result endFlow(Context context, long flowId, boolean isError, ErrorCode errorCode) {
        EndFlowMessage endFlowMessage = new EndFlowMessage();
        endFlowMessage.setFlowId(flowId);
        endFlowMessage.setError(isError);
        endFlowMessage.setErrorCode(errorCode);
        log.info("流程结束：{}", JsonUtil.toJson(endFlowMessage));

        return HandlerFactory.runHandler(context, endFlowMessage);
    }

    /**
     * Resumes a paused flow from the callback's node, using the context cached for the chat
     * session. It throws when that context is missing.
     */
    public static void callBack(ActionCallbackMessage callbackMessage) {
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        if (context == null) {
            throw new KDBizException(Errors.getFlowContextIsNull(String.format("chat sessionid:%s flowId:%s", callbackMessage.getChatSessionId(), callbackMessage.getFlowId())));
        }
        FlowNextHandler.next(context, callbackMessage.getFlowId(), callbackMessage.getNodeId());
    }

    /**
     * A stopped flow returns OK without dispatching anything, and exceptions from the next step
     * become a flow error rather than propagating.
     */
    public static Result next(Context context, long flowId, int preNodeId) {

        if(StopStreamHandler.isStopped(context.getChatSessionId(), flowId)){
            log.warn("flow {} is stopped.", flowId);
            return new Result(Errors.OK);
        }

        FlowNextMessage nextMessage = new FlowNextMessage();
        nextMessage.setChatSessionId(context.getChatSessionId());
        nextMessage.setFlowId(flowId);
        nextMessage.setPreNodeId(preNodeId);

        try {
            return HandlerFactory.runHandler(context, nextMessage);
        } catch (Exception exp) {
            log.error(exp.getMessage(), exp);
            ErrorCode errorCode = getErrorCode(exp);
            return flowError(context, flowId, errorCode);
        }
    }

    public static Result flowError(Context context, long flowId, ErrorCode errorCode) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);

        log.info("flow error {}", JsonUtil.toJson(flowErrorMessage));

        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Sends the same message type as flowError but with a text message, and is used for FAKE_OK
     * results.
     */
    public static Result flowEnd(Context context, long flowId, ErrorCode errorCode, String msg) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        flowErrorMessage.setMsg(msg);

        log.info("flow end {}", JsonUtil.toJson(flowErrorMessage));

        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Uses the KDBizException's own error code unless it is null or has an empty code. Otherwise
     * it wraps the exception message in an internal error.
     */
    public static ErrorCode getErrorCode(Exception exp) {
        ErrorCode errorCode = null;
        if (exp instanceof KDBizException) {
            KDBizException kdBizException = (KDBizException) exp;
            errorCode = kdBizException.getErrorCode();
        }
        if (errorCode == null || StringUtils.isEmpty(errorCode.getCode())) {
            errorCode = Errors.internalError(exp.getMessage());
        }
        return errorCode;
    }

}
