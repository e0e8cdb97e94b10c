/*
 * Converts the business params to a StepLog and has TraceLogService save it. The service's
 * BaseResult is then sent to the chat session in place of the step payload.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.service.agent.TraceLogService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogStepSaveHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(LogStepSaveHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);

            // A payload that is not a JSON object fails this cast; the catch logs it and no reply
            // is sent.
            JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();

            StepLog stepLog = bizParams.toJavaObject(StepLog.class);

            BaseResult stepLogResult = TraceLogService.saveStepLog(stepLog);
            wsRequestParams.setBizParams(stepLogResult);

            // to client
            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e) {
            log.info("processRequest error: {}", e.getMessage(), e);
        }
        return wsRequestParams;
    }

}
