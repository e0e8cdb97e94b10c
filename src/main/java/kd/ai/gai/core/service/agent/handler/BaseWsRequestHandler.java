/*
 * Shared helpers for request handlers. One rewrites a request envelope into its response form, and
 * the other delivers it to the websocket service registered for a chat session. Subclasses call
 * fillRespWsRequestParams before building their result and sendRespMsg after.
 */
package kd.ai.gai.core.service.agent.handler;

import kd.ai.gai.core.api.websocket.query.GaiRequestContext;
import kd.ai.gai.core.api.websocket.query.RequiredParams;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.service.agent.AgentMsgWatchWebSocketService;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class BaseWsRequestHandler implements IWsRequestHandler {
    private static final Log log = LogFactory.getLog(BaseWsRequestHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        // Returns null by default; concrete handlers override it.
        return null;
    }

    protected void fillRespWsRequestParams(WsRequestParams wsRequestParams) {
        RequiredParams requiredParams = wsRequestParams.getRequiredParams();

        // 修改为响应对应的type
        String type = requiredParams.getType();
        // StringUtils.replace substitutes every occurrence of the request prefix and returns null
        // for a null type, so a null type stays null.
        String respToType = StringUtils.replace(type, WsRequestParams.REQUEST_PREFIX, WsRequestParams.RESPONSE_PREFIX);
        requiredParams.setType(respToType);
        // Snapshots the current thread's RequestContext into the response envelope.
        requiredParams.setGaiRequestContext(new GaiRequestContext(RequestContext.get()));
        wsRequestParams.setRequiredParams(requiredParams);
    }

    protected void sendRespMsg(String chatSessionId, WsRequestParams wsRequestParams) {
        // If no service is registered for this chat session id, the message is dropped without
        // error.
        AgentMsgWatchWebSocketService agentMsgwatchWebSocketService = AgentConstants.agentMsgWatchWebSocketServiceMap.get(chatSessionId);
        if (agentMsgwatchWebSocketService != null) {
            agentMsgwatchWebSocketService.sendMsg(chatSessionId, wsRequestParams);
        }
    }
}
