/*
 * Contract each websocket request handler implements, taking the chat session id and the request
 * params.
 */
package kd.ai.gai.core.service.agent.handler;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;

public interface IWsRequestHandler {
    WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams);
}
