/*
 * Runs a stored prompt synchronously within an existing chat session and converts the engine's
 * answer into a BaseResult. The public syncCall looks up the session's flow context, checks the
 * prompt licence when the context requires it, and delegates to the private overload. That
 * overload builds a non-streaming LLMMessage, runs it through HandlerFactory and turns the Result
 * into a map with MserviceResultHelper. Of that map's data, only llmValue is returned, along with
 * errCode and errMsg.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.domain.dto.agent.GptPrompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GPTPromptService {
    private static final Log logger = LogFactory.getLog(GPTPromptService.class);

    public static BaseResult syncCall(GptPrompt gptPrompt,String chatSessionId) {

        logger.info("同步调用GPT提示词Request:{}",JSONObject.toJSONString(gptPrompt));
        long promptId = gptPrompt.getPromptId();
        // The context comes from the flow cache under chatSessionId; the private overload later
        // reads the request id back from it.
        Context context = FlowCacheData.getContext(chatSessionId);
        if (Context.needCheckLicense(context)) {
            try {
                // A licence failure is returned as a failed result carrying the error code's
                // message rather than rethrown.
                GPTLicenseHelper.checkLic(GaiFormIdEnum.GAI_PROMPT.getId(), promptId);
            } catch (KDBizException e) {
                logger.error(e.getMessage(), e);
                return BaseResult.fail(e.getErrorCode().getMessage());
            }
        }
        String input = gptPrompt.getInput();
        Map<String,String> varParams = gptPrompt.getVarParams();
        Map<String,Object> result = syncCall(promptId,input,varParams, context);
        logger.info("同步调用GPT提示词Response:{}",JSONObject.toJSONString(result));
        if (result != null) {
            String errCode = (String) result.get("errCode");
            String errMsg = (String) result.get("errMsg");
            // Only llmValue is copied into the returned JSON; other keys in data are dropped, and
            // a null data map yields an empty JSON object.
            Map<String, String> data = (Map<String, String>) result.get("data");
            JSONObject dataJo = new JSONObject();
            if (data != null) {
                dataJo.put("llmValue",data.get("llmValue"));
            }
            BaseResult br = new BaseResult(dataJo);
            br.setErrCode(errCode);
            br.setErrMsg(errMsg);
            return br;
        }
        // Reached only when the result map is null, and returns a failure without a message.
        return BaseResult.fail();
    }

    // 同步调用GPT提示词
    private static Map<String, Object> syncCall(long promptId,
                                                String input,
                                                Map<String,String> varParams,
                                                Context context) {
        // The chat session id is used as the request id for both the log line and the built
        // result.
        String requestId = context.getChatSessionId();
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setUserInput(input);
        llmMessage.setPromptId(promptId);
        // No repository ids are passed. Stream false and sync true make the handler return the
        // whole answer in this call.
        llmMessage.setRepoIdList(Collections.emptyList());
        llmMessage.setStream(Boolean.FALSE);
        llmMessage.setParamMap(varParams);
        llmMessage.setSync(Boolean.TRUE);
        Result result = HandlerFactory.runHandler(context, llmMessage);
        logger.info(String.format("【GPT提示】同步调用-结束，chatSessionId（requestId）:%s ，PromptID：%s,llm结果：%s", requestId, promptId, JSON.toJSONString(result)));

        return MserviceResultHelper.build(requestId, result);
    }
}
