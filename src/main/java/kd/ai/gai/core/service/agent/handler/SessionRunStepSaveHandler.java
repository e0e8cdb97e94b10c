/*
 * Handles a websocket request to save a run step. bizParams is bound to a RunStep and saved
 * through RunService together with the flow context cached under this chat session id. The saved
 * step is returned to the client inside a BaseResult.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SessionRunStepSaveHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(SessionRunStepSaveHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);
            JSONObject bizParams = (JSONObject)wsRequestParams.getBizParams();
            RunStep runStep = bizParams.toJavaObject(RunStep.class);

            //根据上下文保存RunStep
            Context context = FlowCacheData.getContext(chatSessionId);
            runStep = RunService.saveRunStep(context, runStep);

            wsRequestParams.setBizParams(new BaseResult(runStep));

            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e){
            // Any failure, such as bizParams not being a JSONObject, is logged and swallowed. If
            // it happens before sendRespMsg, no response is sent, yet the caller still gets
            // wsRequestParams back.
            log.info("processRequest error: {}",e.getMessage(),e);
        }
        return wsRequestParams;
    }
}
