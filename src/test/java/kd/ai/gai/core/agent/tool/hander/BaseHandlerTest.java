/*
 * Tests how an OpenAPI tool call becomes an HTTP request. Each test builds a tool config with
 * ToolCalls, runs it through OpenAPIService.callOpenAPITool, and reads back the request that the
 * called API echoed into the result's output field. Every config starts from the same swagger
 * document, whose server URL is a local port plus a path prefix. Some tests add headerList or
 * bodyParamList entries before the call. The assertions check that parameters land where their
 * "in" value says, that the body is encoded by its content type, and what result a non-200 answer
 * gives.
 */
package kd.ai.gai.core.agent.tool.hander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.trace.entity.BaseResult;

class BaseHandlerTest {

    @Test
    void parametersGoWhereTheirInSays() throws Exception {
        // The config is parsed back into an object so headerList can be added, then serialized
        // again, because callOpenAPITool takes the config as a string.
        String config = JSONObject.parseObject(ToolCalls.config("/open", "noauth", "x", null))
                .fluentPut("headerList", JSONArray.parseArray("[{'key':'X-Trace','value':'fixed'},{'key':'X-Client','value':'gai'}]"))
                .toJSONString();
        // The call names four parameters: id for the path, q for the query, X-Trace for a header
        // and c for a cookie.
        JSONObject echo = ToolCalls.echo(ToolCalls.call(config, "{'operationId':'getItem','parameters':["
                + "{'name':'id','value':'a b'},{'name':'q','value':'x&y'},{'name':'X-Trace','value':'t1'},{'name':'c','value':'k'}]}"));
        // id is declared on the path, not on the operation
        assertEquals("/open/items/a b", echo.getString("path"));
        // The echo reports the query as a JSON object. A single q holding "x&y" shows the
        // ampersand stayed inside the value instead of splitting it into a second pair.
        assertEquals("{\"q\":\"x&y\"}", echo.getString("query"));
        // the configured header wins over the model's value of the same name; the cookie parameter is not sent
        assertEquals("fixed", echo.getJSONObject("headers").getString("x-trace"));
        // X-Client comes only from the config's headerList, yet it is still sent.
        assertEquals("gai", echo.getJSONObject("headers").getString("x-client"));
        // Searching the whole echo for the quoted "k" covers the path, query and headers at once.
        assertFalse(echo.toJSONString().contains("\"k\""));
        // a query parameter that the call does not give is not sent
        JSONObject without = ToolCalls.echo(ToolCalls.call(config, "{'operationId':'getItem','parameters':[{'name':'id','value':'1'}]}"));
        // With no q given, the echoed query is an empty object, not a key with an empty value.
        assertEquals("{}", without.getString("query"));
    }

    @Test
    void requestBodyFollowsTheContentType() throws Exception {
        // The config defaults are source=gai and name=dflt.
        String config = JSONObject.parseObject(ToolCalls.config("/open", "noauth", "x", null))
                .fluentPut("bodyParamList", JSONArray.parseArray("[{'paramName':'source','paramValue':'gai'},{'paramName':'name','paramValue':'dflt'}]"))
                .toJSONString();
        // JSON: configured defaults fill only missing or empty keys
        JSONObject json = ToolCalls.echo(post(config, "application/json", "{\"name\":\"pen\",\"source\":\"\"}"));
        // Traced: name "pen" keeps the model's value over dflt, and the empty source is replaced
        // by gai.
        assertEquals(JSONObject.parseObject("{'name':'pen','source':'gai'}"), json.getJSONObject("body"));
        // form: decoded pairs, sent form-encoded, no defaults
        JSONObject form = ToolCalls.echo(post(config, "application/x-www-form-urlencoded", "name=blue%20pen&qty=4"));
        // %20 is decoded to a space, qty passes through, and neither default is added.
        assertEquals(JSONObject.parseObject("{'name':'blue pen','qty':'4'}"), form.getJSONObject("body"));
        // multipart: the parts are parsed and sent again as parts
        String multipart = "--b1\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n蓝色钢笔\r\n--b1--\r\n";
        JSONObject parts = ToolCalls.echo(post(config, "multipart/form-data", multipart));
        // The multipart body is echoed as raw text, so only the part name and the non-ASCII value
        // are checked. The body is used as the failure message.
        assertTrue(parts.getString("body").contains("name=\"name\"") && parts.getString("body").contains("蓝色钢笔"), parts.getString("body"));
        // XML: a JSON body becomes XML under the declaration
        JSONObject xml = ToolCalls.echo(post(config, "application/xml", "{\"item\":{\"name\":\"pen\"}}"));
        // The nested object becomes nested elements under the root element item, with nothing
        // between the declaration and the root.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><item><name>pen</name></item>", xml.getString("body"));
        // an unknown content type fails before any request
        BaseResult other = post(config, "text/plain", "pen");
        // The result has a false status and null data, so there is no output to echo.
        assertFalse(other.getStatus());
        // The fixed error message includes the refused content type.
        assertEquals("暂不支持contentType为text/plain的请求", other.getErrMsg());
        assertNull(other.getData());
    }

    @Test
    void nonOkAnswerGivesTheFailureWithEmptyOutput() throws Exception {
        // Renaming the swagger path in the config string sends postItem to a URL that the API
        // answers with a non-200 status.
        String config = ToolCalls.config("/open", "noauth", "x", null).replace("/items/{id}", "/items/{id}/fail");
        BaseResult result = ToolCalls.call(config, "{'operationId':'postItem','parameters':[{'name':'id','value':'1'}]}");
        assertFalse(result.getStatus());
        assertEquals("调用第三方OpenAPI工具失败，接口返回状态码非200", result.getErrMsg());
        // Even on failure, data is still a JSONObject and its output is an empty string rather
        // than null.
        assertEquals("", ((JSONObject) result.getData()).getString("output"));
    }

    /**
     * Every call uses operation postItem with path id 1 and a requestBody object of contentType
     * plus raw body. The body is passed as a string, even for JSON.
     */
    private static BaseResult post(String config, String contentType, String body) {
        JSONObject params = new JSONObject().fluentPut("operationId", "postItem")
                .fluentPut("parameters", JSONArray.parseArray("[{'name':'id','value':'1'}]"))
                .fluentPut("requestBody", new JSONObject().fluentPut("contentType", contentType).fluentPut("body", body));
        return ToolCalls.call(config, params.toJSONString());
    }
}
