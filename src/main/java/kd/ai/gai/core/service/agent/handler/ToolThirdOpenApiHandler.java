/*
 * Calls a third-party open API on behalf of a websocket request. bizParams is bound to a
 * ThirdOpenAPI, stamped with the chat session id and run through OpenAPIService. The BaseResult it
 * yields is sent back as the response.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.ThirdOpenAPI;
import kd.ai.gai.core.service.agent.OpenAPIService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ToolThirdOpenApiHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(ToolThirdOpenApiHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);
            JSONObject bizParams = (JSONObject)wsRequestParams.getBizParams();
            ThirdOpenAPI api = bizParams.toJavaObject(ThirdOpenAPI.class);
            // The id is set after binding, so the connection's session id wins over any
            // chatSessionId in the request body.
            api.setChatSessionId(chatSessionId);
            BaseResult abr = OpenAPIService.call(api);

            wsRequestParams.setBizParams(abr);

            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e){
            log.info("processRequest error: {}",e.getMessage(),e);
        }
        return wsRequestParams;
    }
}
