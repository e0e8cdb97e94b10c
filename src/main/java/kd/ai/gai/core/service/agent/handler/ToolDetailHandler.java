/*
 * Looks up one AgentTool by the toolId in the request's bizParams and sends it back to the client
 * wrapped in a BaseResult.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.service.agent.AgentToolService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ToolDetailHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(ToolDetailHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);
            JSONObject bizParams = (JSONObject)wsRequestParams.getBizParams();
            // getLong yields null when toolId is absent, and unboxing that into a long throws. The
            // catch below only logs it, so no response is sent.
            long toolId = bizParams.getLong("toolId");

            AgentTool tool = AgentToolService.getAgentTool(toolId);
            wsRequestParams.setBizParams(new BaseResult(tool));

            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e){
            log.info("processRequest error: {}",e.getMessage(),e);
        }
        return wsRequestParams;
    }
}
