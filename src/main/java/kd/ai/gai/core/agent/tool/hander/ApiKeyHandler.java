/*
 * Sends a third-party OpenAPI operation call that carries an API key. call logs the parameters and
 * passes the tool parameters and empty header, query and path maps to preHandler. It then adds the
 * configured key name and value to the headers or the query string, builds the request body, and
 * returns the result of sendCall.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.SecurityScheme;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * APIKey鉴权
 *
 */
public class ApiKeyHandler extends BaseHandler implements IOpenAPIHandler {

    private static final Log logger = LogFactory.getLog(ApiKeyHandler.class);
    @Override
    public BaseResult call(APIParam params) {
        // keep the API key value out of the log
        SimplePropertyPreFilter secretFilter = new SimplePropertyPreFilter();
        // With no class given, the filter drops every property named paramValue at any depth, so
        // the key in the auth config stays out of the log.
        secretFilter.getExcludes().add("paramValue");
        logger.info("处理第三方OpenAPI工具APIKey鉴权接口参数:{}", JSONObject.toJSONString(params, secretFilter));
        JSONObject toolParams = params.getToolParams();
        OperationParam operationParam = params.getOperationParam();
        Map<String, String> headerParamsMap = new HashMap();
        Map<String, Object> queryParamsMap = new HashMap();
        Map<String, Object> pathParamsMap = new HashMap();

        // The cast requires an APIKeyAuthConfig; any other config type throws ClassCastException
        // here.
        APIKeyAuthConfig config = (APIKeyAuthConfig) params.getConfig();
        String location = config.getLocation();
        String paramName = config.getParamName();
        String paramValue = config.getParamValue();

        // This runs before the key is added, so any same-named entry already in the headers or
        // query map is replaced by the configured key.
        preHandler(toolParams, operationParam,headerParamsMap, queryParamsMap,pathParamsMap);

        // Location is matched ignoring case. A cookie location, or any other value, adds the key
        // nowhere, and the request is sent without it.
        if(StringUtils.equalsIgnoreCase(location, SecurityScheme.In.HEADER.getValue())){
            headerParamsMap.put(paramName,paramValue);
        }else if(StringUtils.equalsIgnoreCase(location,SecurityScheme.In.QUERY.getValue())){
            queryParamsMap.put(paramName,paramValue);
        }else if(StringUtils.equalsIgnoreCase(location,SecurityScheme.In.COOKIE.getValue())){
            //TODO 暂不支持
        }

        String server = operationParam.getServer();
        String path = operationParam.getPath();
        String method = operationParam.getMethod();
        JSONObject data = buildRequestData(toolParams);
        return sendCall(server, path,method,headerParamsMap,queryParamsMap,pathParamsMap, data);
    }

}
