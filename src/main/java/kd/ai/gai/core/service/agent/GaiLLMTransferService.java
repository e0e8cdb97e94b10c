/*
 * Forwards a caller-built request body to a configured model service through the aicc business
 * service. llmPromptRequest resolves the service number to an LLM and checks that an executor
 * exists for it. paramHandle sets the model name for the Moonshot variants, and syncService sends
 * the body. The errorCode in the reply decides between returning the result text and returning a
 * failure with its message.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.entity.LLMTransferRequestBizParams;
import kd.ai.gai.core.agent.entity.ModelName;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class GaiLLMTransferService {

    private static Log logger = LogFactory.getLog(GaiLLMTransferService.class);


    public static BaseResult llmPromptRequest(LLMTransferRequestBizParams params) {
        String serviceNum = params.getLlm();
        // getService maps the caller's service number to a service description whose "llm" entry
        // names the model type.
        Map<String, String> serviceResult = (Map<String, String>) DispatchServiceHelper
                .invokeBizService("ai", "aicc", "AiccService", "getService", new Object[]{serviceNum});
        String llmNumber = serviceResult.get("llm");
        // For "AZURE_GPT_40", the service number itself is parsed as the LLM instead of the mapped
        // value.
        if (serviceNum.equals("AZURE_GPT_40")) {
            llmNumber = serviceNum;
        }
        LLM llm = LLM.parse(llmNumber);
        // The executor is only checked for null here; the request itself goes through the dispatch
        // call below.
        LlmService helper = LlmServiceFactory.getExecutor(llm, false);
        JSONObject llmParamJson = params.getLlmParam();

        Map<String, String> contextMap = new HashMap<>();
        // isEncrypt "false" is sent in the context map that goes with the syncService call.
        contextMap.put("isEncrypt", "false");

        if (helper != null) {


            String llmStr = paramHandle(llm, llmParamJson);
            logger.info("GaiLLMTransferService param:  {}", llmStr);

            Map<String, String> result = (Map<String, String>)DispatchServiceHelper
                    .invokeBizService("ai", "aicc", "AiccService", "syncService", new Object[]{contextMap , serviceNum, llmStr });

            String content = "";
            String errorCode = result.get("errorCode");
            // Only an errorCode equal to Errors.OK's code counts as success, with the "result"
            // text returned as data. Any other code, including a missing one, returns the
            // "message" entry as the failure.
            if (Errors.OK.getCode().equals(errorCode)) {
                content = result.get("result");
                logger.info("GaiLLMTransferService result: {}", content);
                return new BaseResult(content);
            } else {
                content = result.get("message");
                logger.error("GaiLLMTransferService error: {}", content);
                return BaseResult.fail(content);
            }
        } else {
            return BaseResult.fail("暂不支持该模型");
        }
    }

    /**
     * Changes paramJson in place. For the three Moonshot numbers it sets "model" and overwrites
     * any value the caller gave; for any other LLM the JSON is serialized unchanged.
     */
    private static String paramHandle(LLM llm, JSONObject paramJson) {
        String model = "";
        String number = llm.getNumber();
        switch (number) {
            case "MOONSHOT_V1_8K":
                model =  ModelName.MOONSHOT_V1_8K.getModelName();
                break;
            case "MOONSHOT_V1_32K":
                model =  ModelName.MOONSHOT_V1_32K.getModelName();
                break;
            case "MOONSHOT_V1_128K":
                model =  ModelName.MOONSHOT_V1_128K.getModelName();
                break;
        }
        if (StringUtils.isNotEmpty(model)) {
            paramJson.put("model", model);
        }
        return paramJson.toJSONString();
    }


}
