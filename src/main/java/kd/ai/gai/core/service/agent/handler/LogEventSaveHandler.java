/*
 * Converts the business params to an EventLog, saves it through TraceLogService and sends the save
 * result back to the chat session as the response business params.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.service.agent.TraceLogService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogEventSaveHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(LogEventSaveHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);

            JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();

            EventLog eventLog = bizParams.toJavaObject(EventLog.class);

            BaseResult eventLogResult = TraceLogService.saveEventLog(eventLog);
            // The service's BaseResult replaces the incoming event payload, so the returned params
            // no longer hold the original event.
            wsRequestParams.setBizParams(eventLogResult);

            // to client
            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e) {
            // A failed conversion or save is only logged, and nothing is sent to the client.
            log.info("processRequest error: {}", e.getMessage(), e);
        }
        return wsRequestParams;
    }

}
