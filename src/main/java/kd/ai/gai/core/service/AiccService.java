package kd.ai.gai.core.service;

import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 算法服务（AICC 网关）的查询。
 */
public class AiccService {

    /**
     * The AICC service of this number, as the gateway's getService gives it; "llm" is the number
     * of the model behind it.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> queryLlmAiccService(String serviceNumber) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(Constant.CLOUD_ID, Constant.AICC_APPID,
                Constant.AICC_SERVICE, Constant.AICC_GET_SERVICE, new Object[]{serviceNumber});
    }
}
