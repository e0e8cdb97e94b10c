/*
 * Handles a websocket request to save a run: the request's bizParams JSON is bound to a Run and
 * saved through RunService. The saved Run, wrapped in a BaseResult, then replaces bizParams, and
 * the response goes back on the same chat session.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SessionRunSaveHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(SessionRunSaveHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);
            JSONObject bizParams = (JSONObject)wsRequestParams.getBizParams();
            Run run = bizParams.toJavaObject(Run.class);

            // The Run returned by saveRun, not the one bound from the request, is the one sent
            // back to the client.
            run = RunService.saveRun(run);

            wsRequestParams.setBizParams(new BaseResult(run));

            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e){
            log.info("processRequest error: {}",e.getMessage(),e);
        }
        return wsRequestParams;
    }
}
