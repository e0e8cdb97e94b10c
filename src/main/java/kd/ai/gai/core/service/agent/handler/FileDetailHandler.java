/*
 * Handles a file-detail request. It looks up the file info for the fileId in the business params
 * through FileService.queryFileUrl and sends it back to the chat session wrapped in a BaseResult.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileDetailHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(FileDetailHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);

            JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();
            // Kept boxed, so a missing fileId is passed on to queryFileUrl as null instead of
            // failing here.
            Long fileId = bizParams.getLong("fileId");

            FileInfo fileInfo = FileService.queryFileUrl(fileId);
            wsRequestParams.setBizParams(new BaseResult(fileInfo));

            // to client
            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e) {
            // On error no response is sent, and the caller still gets the params with the response
            // type set.
            log.info("processRequest error: {}", e.getMessage(), e);
        }
        return wsRequestParams;
    }

}
