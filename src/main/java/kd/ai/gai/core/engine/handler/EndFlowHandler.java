/*
 * Finishes a flow run in a chat session. It looks up the cached flow and builds an END result,
 * carrying either the message's error code or the output variables collected from node data. It
 * stores the result as JSON under "<chatSessionId>_<flowDefId>", releases the ClusterWaiter on
 * that key and pushes a waiting-done event over WebSocket. Last, it clears the flow's cached node
 * data and the flow itself. The result is cached before the waiter is released so that whoever
 * wakes can read it.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.helper.ClusterWaiter;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EndFlowHandler implements IMessageHandler<EndFlowMessage> {

    private static final Log log = LogFactory.getLog(EndFlowHandler.class);

    @Override
    public Result process(Context context, EndFlowMessage message) {
        Flow flow = FlowCacheData.getFlowById(context.getChatSessionId(), message.getFlowId());
        // If the flow is gone from the cache, it returns an END error result and skips caching,
        // waiter release, the push and cleanup.
        if (flow == null) {
            log.error("flow {} 不存在，缓存被清除", message.getFlowId());
            Result flowResult = new Result(Errors.flowInstanceNotExisted(message.getFlowId()));
            flowResult.setStatus(Result.Status.END);
            return flowResult;
        }
        Result flowResult;
        if (message.isError()) {
            flowResult = new Result(message.getErrorCode());
        } else {
            flowResult = new Result(Errors.OK);
            List<VarMapper> outParamMap = flow.getEnd().getOutParamMap();
            if (outParamMap != null && !outParamMap.isEmpty()) {
                Map<String, String> data = new HashMap<>(outParamMap.size());
                for (VarMapper varMapper : outParamMap) {
                    Map<String, String> outDataMap =
                            FlowCacheData.getFlowNodeData(context.getChatSessionId(), flow.getId(),
                                    varMapper.getOutNodeId());
                    // Each mapper copies a variable from another node's cached data into the
                    // result under a new name. For example, node 5, "answer" mapped to "reply"
                    // sets data["reply"] to node 5's "answer"; a missing variable becomes a null
                    // value.
                    data.put(varMapper.getInVarName(), outDataMap.get(varMapper.getOutVarName()));
                }
                flowResult.setData(data);
            }
        }
        flowResult.setStatus(Result.Status.END);
        // The waiter is keyed by chat session and flow definition id, so this format must match
        // the key the waiting side uses.
        String key = String.format("%s_%s", context.getChatSessionId(), flow.getDefId());
        FlowCacheData.putCache(context.getChatSessionId(), key, JSON.toJSONString(flowResult));

        ClusterWaiter.release(key);

        WebSocketService.pushWaitingDone(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), context.getChatSessionId());

        clearFlowCacheData(context, message, flow);
        return flowResult;
    }

    /**
     * Removes the start node's data and each action node's data, then the flow entry. This runs
     * after the result is cached and released, since those steps still need the flow.
     */
    private void clearFlowCacheData(Context context, EndFlowMessage message, Flow flow) {
        String chatSessionId = context.getChatSessionId();
        long flowId = message.getFlowId();
        FlowCacheData.clearFlowNodeData(chatSessionId, flowId, flow.getStart().getId());
        for (Action action : flow.getActions()) {
            FlowCacheData.clearFlowNodeData(chatSessionId, flowId, action.getId());
        }
        FlowCacheData.clearFlow(chatSessionId, flowId);
    }

}
