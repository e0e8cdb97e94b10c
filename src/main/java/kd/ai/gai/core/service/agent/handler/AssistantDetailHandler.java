/*
 * Answers an assistant-detail request by loading the agent for the assistantId in the business
 * params and pushing it back over the chat session's websocket, wrapped in a BaseResult.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AssistantDetailHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(AssistantDetailHandler.class);
    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);

            JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();
            // getLong returns a boxed Long, so a missing assistantId throws NullPointerException
            // on unboxing; the catch logs it and no response is sent.
            long assistantId = bizParams.getLong("assistantId");

            Agent agent = AgentService.getAgent(assistantId, true);
            wsRequestParams.setBizParams(new BaseResult(agent));

            // to client
            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e) {
            // Errors are only logged, and the returned params carry the response type with the
            // original business params.
            log.info("processRequest error: {}", e.getMessage(), e);
        }
        return wsRequestParams;
    }
}
