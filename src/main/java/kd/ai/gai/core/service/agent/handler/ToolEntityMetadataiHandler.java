/*
 * Answers a websocket request for entity metadata. The whole bizParams object is handed to
 * EntityMetaService, and the JSONArray it returns is sent back inside a BaseResult.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.service.agent.EntityMetaService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ToolEntityMetadataiHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(ToolEntityMetadataiHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);
            JSONObject bizParams = (JSONObject)wsRequestParams.getBizParams();

            // With null bizParams nothing is looked up and the response is still sent, carrying
            // bizParams unchanged. No exception is raised in that case.
            if (bizParams != null){
                JSONArray entityInfos = EntityMetaService.getEntiyMetaInfos(bizParams);
                wsRequestParams.setBizParams(new BaseResult(entityInfos));
            }

            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e){
            log.info("processRequest error: {}",e.getMessage(),e);
        }

        return wsRequestParams;
    }
}
