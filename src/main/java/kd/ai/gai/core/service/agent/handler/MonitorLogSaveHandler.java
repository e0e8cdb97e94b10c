/*
 * Saves an agent monitoring log built from the business params, then acknowledges the chat session
 * with a BaseResult holding an empty JSON object. Before saving, the log record's request id is
 * forced to the envelope's request id, so it matches the id the reply carries.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.entity.AgentRequestBizParams;
import kd.ai.gai.core.api.websocket.query.RequiredParams;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.service.agent.GaiAgentLogService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MonitorLogSaveHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(MonitorLogSaveHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);

            JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();
            RequiredParams requiredParams = wsRequestParams.getRequiredParams();

            AgentRequestBizParams agentRequestBizParams = bizParams.toJavaObject(AgentRequestBizParams.class);
            // requestId一定要对齐wsRequestParams
            agentRequestBizParams.setRequestId(requiredParams.getRequestId());

            GaiAgentLogService.agentMonitorLogSave(agentRequestBizParams);

            // The reply carries no data from the save; every save that does not throw gets this
            // same empty acknowledgement.
            wsRequestParams.setBizParams(new BaseResult(new JSONObject()));

            // to client
            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e) {
            log.info("processRequest error: {}", e.getMessage(), e);
        }
        return wsRequestParams;
    }

}
