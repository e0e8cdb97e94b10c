/*
 * Sends an OpenAPI tool call after fetching a token with the OAuth client-credentials grant. call
 * fills the request maps with preHandler, gets an OAuthResponse from getAccessToken, and adds the
 * token as the access_token query parameter before sendCall. getAccessToken turns every failure
 * into a KDBizException, which call converts into a failed BaseResult. An empty token reply gives
 * a null response and its own failure message.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.OAuthCredentialsConfig;
import kd.ai.gai.core.agent.tool.model.OAuthResponse;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

public class OAuthHandler extends BaseHandler implements IOpenAPIHandler {

    private final static Log logger = LogFactory.getLog(OAuthHandler.class);

    @Override
    public BaseResult call(APIParam params) {
        JSONObject toolParams = params.getToolParams();
        OperationParam operationParam = params.getOperationParam();
        logger.info("处理第三方OpenAPI工具OAuth鉴权接口参数:{},operation:{}", JSONObject.toJSONString(toolParams),
                JSONObject.toJSONString(operationParam));

        Map<String, String> headerParamsMap = new HashMap<>();
        Map<String, Object> queryParamsMap = new HashMap<>();
        Map<String, Object> pathParamsMap = new HashMap<>();
        preHandler(toolParams, operationParam, headerParamsMap, queryParamsMap, pathParamsMap);

        OAuthCredentialsConfig config = (OAuthCredentialsConfig) params.getConfig();
        String tokenUrl = config.getTokenUrl();
        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        String scope = config.getScope();
        OAuthResponse response = null;
        // Only KDBizException is caught, and getAccessToken raises nothing else.
        try {
            //获取accessToken
            response = getAccessToken(tokenUrl, clientId, clientSecret, scope);
            if (response != null) {
                logger.info("通过OAuth客户端模式获取accessToken响应成功");
                String accessToken = response.getAccess_token();
                if (!StringUtils.isEmpty(accessToken)) {
                    // The token travels as a query parameter, not as a header.
                    queryParamsMap.put("access_token", accessToken);
                    String server = operationParam.getServer();
                    String path = operationParam.getPath();
                    String method = operationParam.getMethod();

                    JSONObject data = buildRequestData(toolParams);

                    // sendCall's result is returned as it is, without the output unwrapping the
                    // access-token handler does.
                    return sendCall(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
                } else {
                    return BaseResult.fail("OAuth鉴权客户端模式获取accessToken为空");
                }
            } else {
                // A null response means the token endpoint answered with an empty body.
                return BaseResult.fail("OAuth鉴权客户端模式获取accessToken失败,接口响应为空");
            }
        } catch (KDBizException e) {
            logger.error(e.getMessage());
            return BaseResult.fail(e.getMessage());
        }
    }

    /**
     * 客户端模式获取OAuth token
     */
    private OAuthResponse getAccessToken(String tokenUrl, String clientId, String clientSecret,
                                         String scope) throws KDBizException {
        OAuthResponse response = null;
        try {
            Map<String, Object> queryParamsMap = new HashMap<>();
            // These are the standard client-credentials fields. The request uses
            // HttpClientUtils.post rather than postAppJson.
            queryParamsMap.put("grant_type", "client_credentials");
            queryParamsMap.put("client_id", clientId);
            queryParamsMap.put("client_secret", clientSecret);
            queryParamsMap.put("scope", scope);
            logger.info("oauth tokenUrl :{},clientId:{},scope:{}", tokenUrl, clientId, scope);
            String result = HttpClientUtils.post(tokenUrl, new HashMap<>(), queryParamsMap);

            if (!StringUtils.isEmpty(result)) {
                JSONObject res = JSONObject.parseObject(result);
                // OAuth 2.0 error replies carry "error" and "error_description", e.g.
                // {"error":"invalid_client","error_description":"bad secret"} gives the message
                // "invalid_client:bad secret".
                if (res.containsKey("error")) {
                    String error = res.getString("error");
                    String errorDescription = res.getString("error_description");
                    logger.info(String.format("request access token response: (%s:%s)", error, errorDescription));
                    // This is thrown inside the try, so the catch below wraps it once more. The
                    // final message becomes the prefix followed by "invalid_client:bad secret".
                    throw new KDBizException(String.format("%s:%s", error, errorDescription));
                } else {
                    // The JSON fields are bound onto OAuthResponse, and access_token is read back
                    // through getAccess_token.
                    response = JSONObject.parseObject(result, OAuthResponse.class);
                }
            }
            return response;
        } catch (Exception e) {
            logger.error("第三方OpenAPI工具OAuth鉴权获取AccessToken出错,error:{}", e.getMessage());
            throw new KDBizException("第三方OpenAPI工具OAuth鉴权获取AccessToken出错,error:" + e.getMessage());
        }
    }

}
