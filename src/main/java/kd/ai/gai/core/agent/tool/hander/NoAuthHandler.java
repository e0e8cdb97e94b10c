/*
 * Sends an OpenAPI tool call with no authentication step. preHandler splits the tool parameters
 * into header, query and path maps, buildRequestData builds the body, and sendCall's result is
 * returned unchanged.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NoAuthHandler extends BaseHandler implements IOpenAPIHandler {

    private static final Log logger = LogFactory.getLog(NoAuthHandler.class);

    @Override
    public BaseResult call(APIParam params) {
        logger.info("处理第三方OpenAPI工具无鉴权接口参数:{}", JSONObject.toJSONString(params));
        JSONObject toolParams = params.getToolParams();
        OperationParam operationParam = params.getOperationParam();

        Map<String, String> headerParamsMap = new HashMap<>();
        Map<String, Object> queryParamsMap = new HashMap<>();
        Map<String, Object> pathParamsMap = new HashMap<>();
        preHandler(toolParams, operationParam, headerParamsMap, queryParamsMap, pathParamsMap);

        String server = operationParam.getServer();
        String path = operationParam.getPath();
        String method = operationParam.getMethod();

        JSONObject data = buildRequestData(toolParams);

        // No reply unwrapping is done here, unlike the access-token handler, so the caller gets
        // sendCall's raw output.
        return sendCall(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
    }

}
