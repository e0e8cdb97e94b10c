/*
 * Runs a CosmicAction tool call from a websocket request. bizParams is bound to a CosmicAction and
 * tagged with the chat session id. It is then passed to CosmicActionService, and the BaseResult
 * that comes back becomes the response's bizParams.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.CosmicAction;
import kd.ai.gai.core.service.agent.CosmicActionService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ToolCosmicActionHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(ToolCosmicActionHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);
            JSONObject bizParams = (JSONObject)wsRequestParams.getBizParams();
            CosmicAction ca = bizParams.toJavaObject(CosmicAction.class);
            // The id is set after binding, so the connection's session id overrides any
            // chatSessionId bound from the request body.
            ca.setChatSessionId(chatSessionId);
            BaseResult abr = CosmicActionService.call(ca);

            wsRequestParams.setBizParams(abr);

            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e){
            log.info("processRequest error: {}",e.getMessage(),e);
        }
        return wsRequestParams;
    }
}
