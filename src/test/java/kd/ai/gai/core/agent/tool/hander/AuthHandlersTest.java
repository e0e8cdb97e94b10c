/*
 * Checks how an OpenAPI tool call adds credentials: an API key in a header or the query, an OAuth
 * client-credentials token sent as access_token, and a platform token fetched through either of
 * two token paths and sent in the accesstoken header. Each test builds a tool config with
 * ToolCalls, runs the GET call against a local server on ToolCalls.port() and reads back what the
 * API received. Refused or empty token replies are checked by their exact error text.
 */
package kd.ai.gai.core.agent.tool.hander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.trace.entity.BaseResult;

class AuthHandlersTest {

    /**
     * One getItem call with two parameters, id and q; fastjson accepts the single quotes.
     */
    private static final String GET = "{'operationId':'getItem','parameters':[{'name':'id','value':'5'},{'name':'q','value':'v'}]}";

    @Test
    void apiKeyGoesToTheHeaderOrTheQuery() throws Exception {
        JSONObject inHeader = ToolCalls.echo(ToolCalls.call(ToolCalls.config("/key", "service", "serviceConfig",
                JSONObject.parseObject("{'location':'header','paramName':'X-API-Key','paramValue':'demo-key'}")), GET));
        // The echoed header names are read in lower case, although the key is configured as
        // X-API-Key.
        assertEquals("demo-key", inHeader.getJSONObject("headers").getString("x-api-key"));
        JSONObject inQuery = ToolCalls.echo(ToolCalls.call(ToolCalls.config("/key", "service", "serviceConfig",
                JSONObject.parseObject("{'location':'query','paramName':'api_key','paramValue':'demo-key'}")), GET));
        assertEquals("demo-key", inQuery.getJSONObject("query").getString("api_key"));
    }

    @Test
    void oauthFetchesTheTokenAndSendsItAsAccessToken() throws Exception {
        JSONObject echo = ToolCalls.echo(ToolCalls.call(oauth("gai-secret", "/oauth2/token"), GET));
        // The oa- prefix marks a token from the local OAuth endpoint; checking q as well shows the
        // token is added beside the call's own query parameters rather than replacing them.
        assertTrue(echo.getJSONObject("query").getString("access_token").startsWith("oa-"));
        assertEquals("v", echo.getJSONObject("query").getString("q"));
        // the token endpoint's OAuth error, and a reply without a token
        BaseResult refused = ToolCalls.call(oauth("wrong", "/oauth2/token"), GET);
        // A wrong secret makes the endpoint answer invalid_client, and the error text carries the
        // endpoint's error code and description.
        assertEquals("第三方OpenAPI工具OAuth鉴权获取AccessToken出错,error:invalid_client:unknown client", refused.getErrMsg());
        BaseResult noToken = ToolCalls.call(oauth("gai-secret", "/open/no-token"), GET);
        assertEquals("OAuth鉴权客户端模式获取accessToken为空", noToken.getErrMsg());
    }

    @Test
    void platformTokenByAppTokenAndLoginOrByGetTokenAndItsFailures() throws Exception {
        // Both token paths must lead to a working call with an at- token.
        for (String tokenPath : new String[]{"/ierp/api/login.do", "/ierp/kapi/oauth2/getToken"}) {
            BaseResult result = ToolCalls.call(cosmic("gai-secret", tokenPath), GET);
            // The error message is the assertion message, so a failure shows why the call failed.
            assertTrue(result.getStatus(), result.getErrMsg());
            // the output is the reply's data: what the API got, the token in the accesstoken header
            JSONObject data = ToolCalls.echo(result);
            assertTrue(data.getJSONObject("headers").getString("accesstoken").startsWith("at-"), tokenPath);
        }
        BaseResult appTokenRefused = ToolCalls.call(cosmic("wrong", "/ierp/api/login.do"), GET);
        // Through login.do the refusal text ends with the endpoint's message.
        assertEquals("调用第三方OpenAPI接口,通过苍穹AccessToken鉴权获取accessToken失败,clientId(gai-client),appId or appSecret wrong",
                appTokenRefused.getErrMsg());
        BaseResult getTokenRefused = ToolCalls.call(cosmic("wrong", "/ierp/kapi/oauth2/getToken"), GET);
        // Through getToken nothing follows the clientId part, so the two refusal texts differ only
        // in their tail.
        assertEquals("调用第三方OpenAPI接口,通过苍穹AccessToken鉴权获取accessToken失败,clientId(gai-client),", getTokenRefused.getErrMsg());
        // a request failure found before sending is handed back
        BaseResult textBody = ToolCalls.call(cosmic("gai-secret", "/ierp/kapi/oauth2/getToken"),
                "{'operationId':'postItem','parameters':[{'name':'id','value':'5'}],'requestBody':{'contentType':'text/plain','body':'x'}}");
        // The token path is the working one here, so the failure comes from the text/plain body
        // alone.
        assertFalse(textBody.getStatus());
        assertEquals("暂不支持contentType为text/plain的请求", textBody.getErrMsg());
    }

    /**
     * The token_url points at the local server, so the secret and path choose its reply:
     * gai-secret is accepted, wrong is refused, and /open/no-token answers without a token.
     */
    private static String oauth(String secret, String tokenPath) throws Exception {
        return ToolCalls.config("/oauth", "oauth", "oauthConfig", new JSONObject().fluentPut("client_id", "gai-client")
                .fluentPut("client_secret", secret).fluentPut("scope", "items.read")
                .fluentPut("token_url", "http://127.0.0.1:" + ToolCalls.port() + tokenPath));
    }

    private static String cosmic(String secret, String tokenPath) throws Exception {
        // The same setup for the platform token mode under /cosmic, adding an account id and a
        // user name.
        return ToolCalls.config("/cosmic", "cosmic_access_token", "cosmicAccessTokenConfig", new JSONObject()
                .fluentPut("client_id", "gai-client").fluentPut("client_secret", secret).fluentPut("accountId", "20001")
                .fluentPut("username", "administrator").fluentPut("token_url", "http://127.0.0.1:" + ToolCalls.port() + tokenPath));
    }
}
