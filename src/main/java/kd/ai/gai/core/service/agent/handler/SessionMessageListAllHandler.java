/*
 * Loads every chat message of the session given by sessionId in the business params through
 * MessageService.getAllChatMessageList. The list is sent back to the chat session in a BaseResult.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.MessageDTO;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SessionMessageListAllHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(SessionMessageListAllHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);

            JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();
            // This sessionId comes from the payload and is separate from the chatSessionId used to
            // route the reply. A missing value fails on unboxing, and the catch logs it without
            // replying.
            long sessionId = bizParams.getLong("sessionId");

            List<MessageDTO> messageDTOList = MessageService.getAllChatMessageList(sessionId);
            wsRequestParams.setBizParams(new BaseResult(messageDTOList));

            // to client
            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e) {
            log.info("processRequest error: {}", e.getMessage(), e);
        }
        return wsRequestParams;
    }

}
