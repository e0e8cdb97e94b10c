/*
 * Starts a process flow for a chat session. After an optional license check, it creates the flow,
 * seeds the start node's data from the request, tells the page to wait, and records the trace. It
 * then advances to the node after start, and it returns whatever Result FlowNextHandler.next
 * yields.
 */
package kd.ai.gai.core.engine.handler;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 开启流程消息处理
 */
public class StartFlowHandler implements IMessageHandler<StartFlowMessage>{
    private static final Log log = LogFactory.getLog(StartFlowHandler.class);
    @Override
    public Result process(Context context, StartFlowMessage message) {
        long flowId = 0;
        // 校验 license
        if (Context.needCheckLicense(context)) {
            GPTLicenseHelper.checkLic("gai_process", message.getProcessId());
        }
        // 创建流程信息
        Flow flow = FlowCacheData.createFlow(message.getChatSessionId(),
                message.getProcessId());
        flowId = flow.getId();
        // 获取开始节点
        Start start = flow.getStart();

        // 初始化开始节点输入参数信息
        Map<String, String> initData = new HashMap<>();
        // Only variables declared as inputs of the start node are copied, and only when a non-null
        // value is present; for example, inputs a and b with inParams {a=1, c=2} store just a=1.
        if (start.getInputVars() != null && !start.getInputVars().isEmpty() &&
                message.getInParams() != null) {
            for (Var var: start.getInputVars()) {
                String val = message.getInParams().get(var.getName());
                if (val != null) {
                    initData.put(var.getName(), val);
                }
            }
        }
        // 是否有用户输入
        if (message.getUserInput() == null) {
            initData.put("system.user_input", "");
        } else {
            initData.put("system.user_input", message.getUserInput());
        }
        // 缓存节点数据
        FlowCacheData.setFlowNodeData(context.getChatSessionId(), flow.getId(),
                start.getId(), initData);

        // 通过 webSocket api 渲染版推送消息
        WebSocketService.pushWaiting(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), flow.getId(), null, context.getChatSessionId());

        // 保存 trace 信息
        TraceUtil.startFlow(context, flow, message.getProcessId());

        // 发送开启下一步消息
        return FlowNextHandler.next(context, flow.getId(), start.getId());
    }
}
