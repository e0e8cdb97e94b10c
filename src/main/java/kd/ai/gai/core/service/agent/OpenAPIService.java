/*
 * Calls one operation of a third-party OpenAPI tool, using the auth settings and Swagger schema
 * held in the tool's stored JSON configuration. The public call checks toolId, toolParams and
 * operationId and loads the AgentTool. It returns early for preset agent tools, restores the
 * session's request context, then passes on to the private call. The private call builds an auth
 * config from authtype and finds the operation in the schema. It adds common headers, a gaiParams
 * session header and common body parameters to toolParams, then hands everything to the handler
 * chosen for the auth type. callOpenAPITool takes the same private path with no session.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.hander.IOpenAPIHandler;
import kd.ai.gai.core.agent.tool.hander.OpenAPIAuthHandlerFactory;
import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.AuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.CosmicAccessTokenAuthConfig;
import kd.ai.gai.core.agent.tool.model.NoAuthConfig;
import kd.ai.gai.core.agent.tool.model.OAuthCredentialsConfig;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.ThirdOpenAPI;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class OpenAPIService {

    private static final Log logger = LogFactory.getLog(OpenAPIService.class);

    /**
     * Each failed check returns a failed BaseResult carrying a message rather than throwing, so
     * callers must inspect the result.
     */
    public static BaseResult call(ThirdOpenAPI api) {
        logger.info("执行调用第三方OpenAPI工具接口参数:{}", JSONObject.toJSONString(api));
        Long toolId = api.getToolId();
        if (toolId == null) {
            return BaseResult.fail("toolId参数错误，不能为空");
        }
        JSONObject toolParams = api.getToolParams();
        if (toolParams == null) {
            return BaseResult.fail("toolParams参数错误，不能为空");
        }
        // Here operationId is only checked for emptiness; the private call later checks that the
        // schema actually defines it.
        String operationId = toolParams.getString("operationId");
        if (ObjectUtils.isEmpty(operationId)) {
            return BaseResult.fail("toolParams参数中operationId参数为空");
        }
        AgentTool agentTool = AgentToolService.getAgentTool(toolId);
        if (agentTool == null) {
            return BaseResult.fail(String.format("id为%s的工具不存在", toolId));
        }
        String toolType = agentTool.getType();
        // A preset agent tool gets a new BaseResult built with no data, and no HTTP request is
        // made.
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
            return new BaseResult();
        }
        String toolConfig = agentTool.getConfig();
        String chatSessionId = api.getChatSessionId();
        logger.info("chatSessionId:{}", chatSessionId);
        // The context is restored only for a non-empty session id, before delegation, so it is in
        // place while the handler runs.
        if (!StringUtils.isEmpty(chatSessionId)) {
            FlowCacheData.restoreRequestContext(chatSessionId);
        }
        return call(toolConfig, toolParams, chatSessionId);
    }

    /**
     * Takes raw config JSON instead of a tool id; the null session means no gaiParams header is
     * added and an error line is logged.
     */
    public static BaseResult callOpenAPITool(String toolConfig, JSONObject toolParams) {
        return call(toolConfig, toolParams,null);
    }

    private static BaseResult call(String toolConfig, JSONObject toolParams,String chatSessionId) {
        JSONObject swagger = JSONObject.parseObject(toolConfig);
        String at = swagger.getString("authtype");
        String swaggerConfig = swagger.getString("swaggerSchema");
        // The enum picks the handler, while the raw string picks the config class below; both come
        // from the same authtype value.
        AuthType authType = AuthType.parseAuthType(at);
        AuthConfig config = null;
        if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())) {
            JSONObject serviceConfig = swagger.getJSONObject("serviceConfig");
            // Serializing the sub-object and parsing it again binds the untyped JSONObject to the
            // typed config class.
            config = JSONObject.parseObject(JSONObject.toJSONString(serviceConfig), APIKeyAuthConfig.class);
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.OAUTH.getType())) {
            JSONObject oauthConfig = swagger.getJSONObject("oauthConfig");
            config = JSONObject.parseObject(JSONObject.toJSONString(oauthConfig), OAuthCredentialsConfig.class);
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.NO_AUTH.getType())) {
            config = new NoAuthConfig();
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
            JSONObject cosmicConfig = swagger.getJSONObject("cosmicAccessTokenConfig");
            config = JSONObject.parseObject(JSONObject.toJSONString(cosmicConfig), CosmicAccessTokenAuthConfig.class);
        }
        logger.info("执行调用第三方OpenAPI工具鉴权信息：{}", at);
        Map<String, OperationParam> operationParamMap = OpenAPIUtils.parseOperationParam(swaggerConfig);
        String operationId = toolParams.getString("operationId");
        // An operationId missing from the parsed schema ends with a failure that names it.
        if (!operationParamMap.containsKey(operationId)) {
            return BaseResult.fail(String.format("工具中不存在名为%s的接口", operationId));
        }
        OperationParam operationParam = operationParamMap.get(operationId);

        JSONArray commonHeaders = swagger.getJSONArray("headerList");//RequestHeader
        // An empty array is substituted so the gaiParams header can still be appended when the
        // config has no headerList.
        if (commonHeaders == null) {
            commonHeaders = new JSONArray();
        }
        if (!StringUtils.isEmpty(chatSessionId))    {
            buildChatSessionIdHeader(commonHeaders,chatSessionId);
            logger.info("build commonHeaders : {}", JSONObject.toJSONString(commonHeaders));
        }else {
            logger.error("build commonHeaders,chatSessionId is empty");
        }
        // toolParams is changed in place: these puts replace any caller-supplied "headers" or
        // "bodyParamList", and bodyParamList is stored as null when the config lacks it.
        toolParams.put("headers", commonHeaders);

        JSONArray bodyCommonParams = swagger.getJSONArray("bodyParamList");
        toolParams.put("bodyParamList", bodyCommonParams);

        APIParam param = new APIParam(toolParams, config, operationParam);
        IOpenAPIHandler handler = OpenAPIAuthHandlerFactory.getHandler(authType);
        return handler.call(param);
    }

    /**
     * Appends one header entry shaped as key "gaiParams" with a JSON string value. With a context
     * the value is, for example, {"chatSessionId":"s1","PAGE_ID":null,"ROOT_PAGE_ID":"r1"}.
     * WriteMapNullValue keeps keys whose page ids are null; without a context only chatSessionId
     * is written.
     */
    private static void buildChatSessionIdHeader(JSONArray commonHeaders, String chatSessionId) {
        JSONObject sidHeader = new JSONObject();
        JSONObject gaiParams = new JSONObject();
        gaiParams.put("chatSessionId",chatSessionId);
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null)   {
            gaiParams.put("PAGE_ID",context.getBizPageId());
            gaiParams.put("ROOT_PAGE_ID",context.getRootPageId());
        }
        sidHeader.put("key", "gaiParams");
        sidHeader.put("value", JSONObject.toJSONString(gaiParams,
                new SerializerFeature[] { SerializerFeature.WriteMapNullValue }));
        commonHeaders.add(sidHeader);

    }
}
