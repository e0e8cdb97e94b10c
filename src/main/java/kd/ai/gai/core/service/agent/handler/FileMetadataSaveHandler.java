/*
 * Stores uploaded file metadata from the business params in the session cache under one key per
 * chat session. Before storing, it tags the metadata with the assistant purpose and the envelope's
 * request id. No response message is sent to the client; only the updated params are returned.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.RequiredParams;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.enuz.agent.PurposeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileMetadataSaveHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(FileMetadataSaveHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);

            JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();

            RequiredParams requiredParams = wsRequestParams.getRequiredParams();

            // Purpose and request id are overwritten right after conversion, so any values the
            // client sent for them do not survive.
            FileInfo fileInfo = bizParams.toJavaObject(FileInfo.class);
            fileInfo.setPurpose(PurposeEnum.ASSISTANT.getId());
            fileInfo.setRequestId(requiredParams.getRequestId());

            // cache the file metadata per chat session
            String tempFileCacheKey = String.format("%s_%s", "tempFile", chatSessionId);
            SessionCache.get().put(tempFileCacheKey, JSONObject.toJSONString(fileInfo));
        } catch (Exception e) {
            log.info("processRequest error: {}", e.getMessage(), e);
        }
        return wsRequestParams;
    }

}
