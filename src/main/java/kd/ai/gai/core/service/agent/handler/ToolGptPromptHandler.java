/*
 * Runs a GPT prompt for a websocket request. bizParams is bound to a GptPrompt, and
 * GPTPromptService.syncCall runs it for this chat session. Its BaseResult becomes the response
 * payload.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.GptPrompt;
import kd.ai.gai.core.service.agent.GPTPromptService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ToolGptPromptHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(ToolGptPromptHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);
            JSONObject bizParams = (JSONObject)wsRequestParams.getBizParams();
            GptPrompt gptPrompt = bizParams.toJavaObject(GptPrompt.class);
            // sendRespMsg runs only after syncCall has returned its BaseResult, so the client gets
            // one response holding the finished result.
            BaseResult gr = GPTPromptService.syncCall(gptPrompt, chatSessionId);

            wsRequestParams.setBizParams(gr);

            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e){
            log.info("processRequest error: {}",e.getMessage(),e);
        }
        return wsRequestParams;
    }
}
