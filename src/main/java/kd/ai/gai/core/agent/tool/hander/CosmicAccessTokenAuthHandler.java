/*
 * Authorizes one OpenAPI tool call with an access token fetched from the configured token URL,
 * sends the call, then unwraps the remote JSON reply. call first lets preHandler fill the header,
 * query and path maps, then reads credentials from the CosmicAccessTokenAuthConfig. It picks a
 * token flow by the URL: a URL containing "api/login.do" uses a two-step app-token exchange, and
 * every other URL uses a single POST. The token goes into the "accesstoken" header before
 * sendCall. A StringBuilder is shared with the two-step helpers, which append error text to it for
 * the final failure message.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.CosmicAccessTokenAuthConfig;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class CosmicAccessTokenAuthHandler extends BaseHandler implements IOpenAPIHandler {

    private static final Log logger = LogFactory.getLog(CosmicAccessTokenAuthHandler.class);

    @Override
    public BaseResult call(APIParam params) {
        JSONObject toolParams = params.getToolParams();
        OperationParam operationParam = params.getOperationParam();
        logger.info("处理第三方OpenAPI工具苍穹AccessToken鉴权接口参数:{},operation:{}", JSONObject.toJSONString(toolParams),
                JSONObject.toJSONString(operationParam));

        Map<String, String> headerParamsMap = new HashMap<>();
        Map<String, Object> queryParamsMap = new HashMap<>();
        Map<String, Object> pathParamsMap = new HashMap<>();
        preHandler(toolParams, operationParam, headerParamsMap, queryParamsMap, pathParamsMap);

        CosmicAccessTokenAuthConfig config = (CosmicAccessTokenAuthConfig) params.getConfig();
        String clientId = config.getClient_id();
        String clientSecret = config.getClient_secret();
        String accountId = config.getAccountId();
        String username = config.getUsername();
        String tokenUrl = config.getTokenUrl();
        logger.info("tokenUrl:{}", tokenUrl);
        String accessToken = null;
        StringBuilder sb = new StringBuilder();

        if (tokenUrl.endsWith("api/login.do") || tokenUrl.indexOf("api/login.do") != -1) {
            //使用clientId和clientSecret换取AppToken，AppToken和accountId、username组合换取AccessToken
            logger.info("使用苍穹6.0以下版本的OpenAPI.");
            // sb goes down to both getAccessTokenByAppToken and getAppToken, so either one can
            // append its error text.
            accessToken = getAccessTokenByAppToken(sb, tokenUrl, clientId, clientSecret, accountId, username);
        } else if (tokenUrl.endsWith("oauth2/getToken") || tokenUrl.indexOf("oauth2/getToken") != -1) {
            logger.info("使用苍穹6.0以上版本的OpenAPI.");
            accessToken = getAccessToken(tokenUrl, clientId, clientSecret, accountId, username);
        } else {
            //使用clientId和clientSecret换取AccessToken
            accessToken = getAccessToken(tokenUrl, clientId, clientSecret, accountId, username);
        }
        // A null or empty token skips the call entirely and goes to the failure branch.
        if (!StringUtils.isEmpty(accessToken)) {
            headerParamsMap.put("accesstoken", accessToken);
            String server = operationParam.getServer();
            String path = operationParam.getPath();
            String method = operationParam.getMethod();
            JSONObject data = buildRequestData(toolParams);
            BaseResult br = sendCall(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
            // A failure found before sending (contentType, method) has no data and is handed back.
            if (br.getData() == null) {
                return br;
            }
            // The cast relies on sendCall putting a JSONObject holding an "output" string into the
            // data.
            JSONObject resdata = (JSONObject) br.getData();
            String output = resdata.getString("output");
            // Failures keep data {"output": ""}, so readers of the result always find the output
            // key.
            if (StringUtils.isEmpty(output)) {
                BaseResult baseResult = BaseResult.fail("OpenAPI接口返回为空");
                JSONObject dataJo = new JSONObject();
                dataJo.put("output", "");
                baseResult.setData(dataJo);
                return baseResult;
            }

            // output must be JSON text; a parse error here is not caught anywhere in call.
            JSONObject res = JSONObject.parseObject(output);

            //处理respose
            String errCode = res.getString("errorCode");
            logger.info("调用苍穹OpenAPI返回errcode:{}", errCode);
            // A missing errorCode gives null, which fails this test and takes the error branch.
            if (StringUtils.equalsIgnoreCase(errCode, "0")) {
                Object cosmicData = res.get("data");
                JSONObject dataJo = new JSONObject();
                // Only the remote "data" is kept, re-serialized, e.g.
                // {"errorCode":"0","data":{"id":1}} becomes output "{\"id\":1}"; br keeps the
                // status that sendCall gave it.
                dataJo.put("output", JSONObject.toJSONString(cosmicData));
                br.setData(dataJo);

                return br;
            } else {
                String errorMsg = res.getString("message");
                BaseResult baseResult = BaseResult.fail(errorMsg);
                JSONObject dataJo = new JSONObject();
                dataJo.put("output", "");
                baseResult.setData(dataJo);
                // The failure carries the remote message and errorCode, so callers can tell remote
                // errors from local ones.
                baseResult.setErrCode(errCode);
                return baseResult;
            }
        } else {
            // sb is still empty when the single-step exchange failed, because getAccessToken is
            // not given it.
            String errMsg = sb.toString();
            return BaseResult.fail(
                    String.format("调用第三方OpenAPI接口,通过苍穹AccessToken鉴权获取accessToken失败,clientId(%s),%s", clientId,
                            errMsg));
        }

    }

    /**
     * Single-step exchange: POSTs client_id, client_secret, accountId and username with
     * postAppJson. It returns data.access_token only when errorCode matches Errors.OK's code,
     * ignoring case; otherwise it returns null.
     */
    private String getAccessToken(String tokenUrl, String clientId, String clientSecret, String accountId, String username) {
        String accessToken = null;
        try {
            logger.info("get cosmic access token ,url:{},clientId:{},username:{},accountId:{}", tokenUrl, clientId,
                    username, accountId);
            Map<String, Object> queryParamsMap = new HashMap<>();
            queryParamsMap.put("client_id", clientId);
            queryParamsMap.put("client_secret", clientSecret);
            queryParamsMap.put("accountId", accountId);
            queryParamsMap.put("username", username);
            // The nonce is 8 random letters, and the timestamp is the current epoch milliseconds,
            // as a string.
            queryParamsMap.put("nonce", RandomStringUtils.randomAlphabetic(8));
            queryParamsMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
            String result = HttpClientUtils.postAppJson(tokenUrl, new HashMap<>(), queryParamsMap);
            if (!StringUtils.isEmpty(result)) {
                JSONObject response = JSONObject.parseObject(result);
                String errCode = response.getString("errorCode");
                logger.info("get access token response errorCode:{}", errCode);
                if (Errors.OK.getCode().equalsIgnoreCase(errCode)) {
                    JSONObject data = response.getJSONObject("data");
                    if (data != null) {
                        accessToken = data.getString("access_token");
                    }
                }
            }
        } catch (Exception e) {
            // The exception is only logged, so the caller sees a null token and no error text.
            logger.error("调用第三方OpenAPI工具苍穹AccessToken鉴权接口获取AccessToken失败，错误信息：{}", e.getMessage());
        }
        return accessToken;
    }

    /**
     * 先获取AppToken，再用AppToken、accountId和username换取accessToken
     */
    private String getAccessTokenByAppToken(StringBuilder sb, String tokenUrl, String clientId, String clientSecret,
                                            String accountId, String username) {
        String accessToken = null;
        try {
            String appTokenPrefix = tokenUrl.substring(0, tokenUrl.indexOf("api/login.do"));
            String appTokenUrl = String.format("%s%s", appTokenPrefix, "api/getAppToken.do");
            logger.info("appTokenPrefix:{},appTokenUrl:{}", appTokenPrefix, appTokenUrl);
            String appToken = getAppToken(sb, appTokenUrl, clientId, clientSecret, accountId);
            // No second request is made; getAppToken has already appended its reason to sb.
            if (StringUtils.isBlank(appToken)) {
                logger.info("get app token error.");
            } else {
                logger.info("get cosmic access token by app token ,url:{},clientId:{},username:{},accountId:{}",
                        tokenUrl, clientId, username, accountId);
                Map<String, Object> queryParamsMap = new HashMap<>();
                // The second POST goes to the login URL itself and identifies the user by name
                // ("usertype" UserName) with the app token.
                queryParamsMap.put("user", username);
                queryParamsMap.put("usertype", "UserName");
                queryParamsMap.put("apptoken", appToken);
                queryParamsMap.put("accountId", accountId);
                String result = HttpClientUtils.postAppJson(tokenUrl, new HashMap<>(), queryParamsMap);
                if (!StringUtils.isEmpty(result)) {
                    JSONObject response = JSONObject.parseObject(result);
                    String state = response.getString("state");
                    logger.info("get access token by app token response state:{}", state);
                    // This endpoint reports success through state "success", not through
                    // errorCode.
                    if ("success".equalsIgnoreCase(state)) {
                        JSONObject data = response.getJSONObject("data");
                        if (data != null) {
                            accessToken = data.getString("access_token");
                        }
                    } else {
                        String errorMsg = response.getString("errorMsg");
                        logger.info("get access token by app token error,msg :{}", errorMsg);
                        // A missing errorMsg is appended by StringBuilder as the text "null".
                        sb.append(errorMsg);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions, including ones from the substring or the parsing, end up in sb as their
            // message.
            sb.append(e.getMessage());
            logger.error("调用第三方OpenAPI工具苍穹AccessToken鉴权接口获取AccessToken失败，错误信息：{}", e.getMessage());
        }
        return accessToken;
    }

    /**
     * get app token by clientId, clientSecret and accountId
     */
    private String getAppToken(StringBuilder sb, String appTokenUrl, String clientId, String clientSecret, String accountId) {
        String appToken = null;
        try {
            logger.info("get app token url :{},clientId :{},accountId :{}", appTokenUrl, clientId, accountId);
            Map<String, Object> queryParamsMap = new HashMap<>();
            // The client id and secret are sent under the names appId and appSecret.
            queryParamsMap.put("appId", clientId);
            queryParamsMap.put("appSecret", clientSecret);
            queryParamsMap.put("accountId", accountId);
            String result = HttpClientUtils.postAppJson(appTokenUrl, new HashMap<>(), queryParamsMap);
            if (!StringUtils.isEmpty(result)) {
                JSONObject response = JSONObject.parseObject(result);
                String state = response.getString("state");
                logger.info("get app token response state:{}", state);
                if ("success".equalsIgnoreCase(state)) {
                    JSONObject data = response.getJSONObject("data");
                    if (data != null) {
                        // The token is read from data.app_token; if data is absent, null is
                        // returned with nothing appended to sb.
                        appToken = data.getString("app_token");
                    }
                } else {
                    String errorMsg = response.getString("errorMsg");
                    logger.info("get app token error,msg :{}", errorMsg);
                    sb.append(errorMsg);
                }
            }
        } catch (Exception e) {
            logger.error("调用第三方OpenAPI工具苍穹AccessToken鉴权接口获取AppToken失败，错误信息：{}", e.getMessage());
            sb.append(e.getMessage());
        }
        return appToken;
    }

}
