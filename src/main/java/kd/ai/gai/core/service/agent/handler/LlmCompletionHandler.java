/*
 * Forwards an LLM completion request from the business params to GaiLLMTransferService and sends
 * the result to the chat session. It logs the request, the elapsed time and the result. Errors are
 * also reported to the client as a failed BaseResult instead of being dropped.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.entity.LLMTransferRequestBizParams;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.service.agent.GaiLLMTransferService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

public class LlmCompletionHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(LlmCompletionHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);

            String requestId = wsRequestParams.getRequiredParams().getRequestId();
            // Wall-clock milliseconds, used only for the cost log below.
            long st = KDDateUtils.now().getTime();
            log.info("LlmCompletionHandler requestId:{} with {} start...", requestId, JSONObject.toJSONString(wsRequestParams));

            JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();
            LLMTransferRequestBizParams llmTransferRequestBizParams = bizParams.toJavaObject(LLMTransferRequestBizParams.class);
            BaseResult llmResult = GaiLLMTransferService.llmPromptRequest(llmTransferRequestBizParams);

            long et = KDDateUtils.now().getTime();
            // Cost is logged in whole seconds by integer division; for example, 2500 ms logs as 2.
            log.info("LlmCompletionHandler requestId:{}, cost:{}s with result : {}", new Object[]{requestId, (et - st) / 1000L, JSONObject.toJSONString(llmResult)});

            wsRequestParams.setBizParams(llmResult);
            // to client
            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e) {
            log.error("processRequest error: {}", e.getMessage(), e);
            // Because fillRespWsRequestParams ran first, the failure reply normally carries the
            // response type. If that call itself threw, the original request type is sent back.
            wsRequestParams.setBizParams(BaseResult.fail(e.getMessage()));
            sendRespMsg(chatSessionId, wsRequestParams);
        }
        return wsRequestParams;
    }

}
