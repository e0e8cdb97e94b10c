/*
 * Implements the websocket handler contract, but process sends no response and returns null to its
 * caller.
 */
package kd.ai.gai.core.service.agent.handler;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;

public class ToolGptProcessHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {

        return null;
    }
}
