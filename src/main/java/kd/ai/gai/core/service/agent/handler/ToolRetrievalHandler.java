/*
 * Handles a retrieval tool request: bizParams is bound to a Retrieval, and RetrievalService runs
 * it for this chat session. The BaseResult it returns replaces bizParams before the response goes
 * back to the client.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.Retrieval;
import kd.ai.gai.core.service.agent.RetrievalService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ToolRetrievalHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(ToolRetrievalHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);
            JSONObject bizParams = (JSONObject)wsRequestParams.getBizParams();
            Retrieval retrieval = bizParams.toJavaObject(Retrieval.class);

            BaseResult retrievalResult = RetrievalService.retrieval(retrieval, chatSessionId);
            wsRequestParams.setBizParams(retrievalResult);

            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e){
            // Failures are only logged. When one happens before sendRespMsg the client receives
            // nothing, while the caller still gets wsRequestParams.
            log.info("processRequest error: {}",e.getMessage(),e);
        }
        return wsRequestParams;
    }
}
