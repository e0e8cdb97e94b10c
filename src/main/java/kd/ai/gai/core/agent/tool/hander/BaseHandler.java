/*
 * Turns one tool invocation into an HTTP call to an operation described by OpenAPI and wraps the
 * reply for the caller. preHandler reads the parameter values the model extracted and sorts them
 * into header, query and path maps that the caller supplies; it also adds fixed headers from the
 * graphical configuration. buildRequestData produces a small object with "contentType" and "body",
 * filling JSON bodies with configured common parameters. sendCall picks a sender by HTTP method,
 * and each sender builds the URL with buildUrl, chooses a client call by content type and turns
 * the outcome into a BaseResult whose data carries "output". The three maps are filled in place by
 * preHandler and are then read by sendCall and buildUrl.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.FormDataEntity;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.ai.gai.core.agent.tool.util.MultiPartStringParser;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no instance state: every method works only on its arguments and the static logger.
 */
public class BaseHandler {

    private static final Log logger = LogFactory.getLog(BaseHandler.class);

    /**
     * Writes into the three maps it is given and returns nothing. Each parameter that the
     * operation's definition declares goes to the map for its location. The value comes from the
     * model-extracted "parameters" array, matched by name. Fixed headers from "headers" are added
     * afterwards.
     */
    public void preHandler(JSONObject toolParams, OperationParam operationParam,
                           Map<String, String> headerParamsMap, Map<String, Object> queryParamsMap,
                           Map<String, Object> pathParamsMap) {

        // The operationId is read only for the log line below.
        String operationId = toolParams.getString("operationId");
        logger.info("处理第三方OpenAPI工具接口方法({})", operationId);

        // 服务器链接地址，如：https://api.example.com
        String server = operationParam.getServer();

        // 接口的URL的PATH路径
        String path = operationParam.getPath();

        // 接口的请求方法
        String method = operationParam.getMethod();
        logger.info("处理第三方OpenAPI工具接口server:{},path:{},method:{}", server, path, method);

        // 大模型提取的输入参数
        JSONArray inputParameters = toolParams.getJSONArray("parameters");
        logger.info("处理第三方OpenAPI工具接口输入参数({})", JSONObject.toJSONString(inputParameters));

        // With no "parameters" array the capacity is 0 and the map stays empty, so every declared
        // query and path parameter later receives null.
        Map<String, Object> inputParameterValueMap = new HashMap<>(inputParameters == null ? 0 : inputParameters.size());
        if (inputParameters != null && !inputParameters.isEmpty()) {
            for (int i = 0; i < inputParameters.size(); i++) {
                JSONObject parameter = inputParameters.getJSONObject(i);
                Object value = parameter.get("value");
                // Each element needs a "name"; when two elements share a name the later one wins,
                // and an element without "value" maps its name to null.
                inputParameterValueMap.put(parameter.getString("name"), value);
            }
        }

        // 接口OpenAPI中定义的输入参数
        List<Parameter> parameters = operationParam.getParameters();

        // 工具图形化配置里的请求头Header参数
        JSONArray commonHeaders = toolParams.getJSONArray("headers");

        // 分类处理请求头header、URL请求参数query和URL上的路径path的传入的参数
        handlerParameters(parameters, inputParameterValueMap, headerParamsMap,
                queryParamsMap, pathParamsMap, commonHeaders);
    }

    /**
     * 读取图形化界面配置中的requestBody
     *
     * @param toolParams 工具参数
     */
    public JSONObject buildRequestData(JSONObject toolParams) {

        // 读取大模型提取的请求body
        JSONObject requestBody = toolParams.getJSONObject("requestBody");

        // With no "requestBody" this stays an empty object, and the send methods treat an empty
        // object as a request without a body.
        JSONObject data = new JSONObject();
        if (requestBody != null) {
            String contentType = requestBody.getString("contentType");

            // 统一处理请求体Body中的通用参数，如appkey等
            JSONArray bodyCommonParams = toolParams.getJSONArray("bodyParamList");

            String body = requestBody.getString("body");
            // Content types are compared case-insensitively. Only JSON bodies get the common
            // parameters merged in; form, multipart and XML bodies are passed through unchanged.
            if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
                body = handlerRequestBodyCommonParams(body, bodyCommonParams);
            }
            data.put("contentType", contentType);
            data.put("body", body);
        }

        logger.info("###RequestBody:{}", JSONObject.toJSONString(data));
        return data;
    }

    /**
     * 处理请求体body中的通用参数
     *
     * @param bodyJson         工具图形化配置中的请求body中的字符串
     * @param bodyCommonParams 通用的参数JSON格式数组，格式:[{"paramName":"name1","paramValue":"value1"}]
     */
    private String handlerRequestBodyCommonParams(String bodyJson, JSONArray bodyCommonParams) {
        // With no common parameters the body string is returned as given and is never parsed.
        // Otherwise it is parsed and written back out, and a body that parses to neither an object
        // nor an array yields null.
        if (bodyCommonParams != null && !bodyCommonParams.isEmpty()) {
            // 参数Map集合，参数名称:参数值
            Map<String, String> bodyParamMap = transformBodyParams(bodyCommonParams);
            // JSON.parse decides the shape of the body: an object is handled by handleObjectJSON,
            // an array by handleArrayJSON.
            Object item = JSON.parse(bodyJson);
            String resJson = null;
            if (item instanceof JSONObject) {
                JSONObject objItem = (JSONObject) item;
                resJson = handleObjectJSON(bodyParamMap, objItem);
            } else if (item instanceof JSONArray) {
                JSONArray array = (JSONArray) item;
                resJson = handleArrayJSON(bodyParamMap, array);
            }
            return resJson;
        }
        return bodyJson;
    }

    /**
     * 处理Object的JSON
     */
    private String handleObjectJSON(Map<String, String> bodyParamMap, JSONObject objItem) {
        if (bodyParamMap != null && !bodyParamMap.isEmpty()) {
            for (Map.Entry<String, String> param : bodyParamMap.entrySet()) {
                String paramName = param.getKey();
                String paramValue = param.getValue();
                // A common parameter fills only a missing key or one whose value
                // ObjectUtils.isEmpty judges empty (null, "", or an empty map or array). Example:
                // body {"appkey":"","q":"x"} with appkey=k1 becomes {"appkey":"k1","q":"x"}, while
                // an existing "appkey":"abc" is kept.
                if (!objItem.containsKey(paramName) || ObjectUtils.isEmpty(objItem.get(paramName))) {
                    objItem.put(paramName, paramValue);
                }
            }
        }
        // The body is mutated in place and then serialized again as the new request body string.
        return JSONObject.toJSONString(objItem);
    }


    /**
     * 处理数组的JSON
     */
    private String handleArrayJSON(Map<String, String> bodyParamMap, JSONArray array) {
        if (bodyParamMap != null && !bodyParamMap.isEmpty()) {
            for (Map.Entry<String, String> param : bodyParamMap.entrySet()) {
                String paramName = param.getKey();
                String paramValue = param.getValue();
                // Each element of the array is read as a JSON object and gets the same
                // fill-if-missing-or-empty rule as in handleObjectJSON.
                for (int i = 0; i < array.size(); i++) {
                    JSONObject objItem = array.getJSONObject(i);
                    if (!objItem.containsKey(paramName) || ObjectUtils.isEmpty(objItem.get(paramName))) {
                        objItem.put(paramName, paramValue);
                    }
                }
            }
        }
        // 处理数组
        return JSONObject.toJSONString(array);
    }

    /**
     * body中的通用参数，大模型不需要提取的
     *
     * @param bodyCommonParams 格式:[{"paramName":"name1","paramValue":"value1"}]
     * @return Map<String, String>
     */
    private Map<String, String> transformBodyParams(JSONArray bodyCommonParams) {
        // Turns the [{paramName, paramValue}] list into a map; if a paramName repeats, the later
        // value overwrites the earlier one.
        Map<String, String> data = new HashMap<>();
        if (bodyCommonParams != null && !bodyCommonParams.isEmpty()) {
            for (int i = 0; i < bodyCommonParams.size(); i++) {
                JSONObject param = bodyCommonParams.getJSONObject(i);
                String paramName = param.getString("paramName");
                String value = param.getString("paramValue");
                data.put(paramName, value);
            }
        }
        return data;
    }

    /**
     * 将参数分别填充到请求头、query参数、PATH路径参数中
     */
    private void handlerParameters(final List<Parameter> parameters, Map<String, Object> inputParameterValueMap,
                                   final Map<String, String> headerParamsMap, final Map<String, Object> queryParamsMap, final Map<String, Object> pathParamsMap,
                                   JSONArray commonHeaders) {

        // 对接口里的所有参数进行遍历，根据参数类型分别进行赋值
        parameters.stream().forEach(new Consumer<Parameter>() {
            @Override
            public void accept(Parameter parameter) {

                // The location ("in") is matched case-insensitively against the header, query and
                // path constants; a parameter in any other location is ignored.
                String in = parameter.getIn();
                String name = parameter.getName();

                // 传入的参数名字去掉首尾空格
                if (!StringUtils.isEmpty(name)) {
                    // The trimmed name is used both to look up the model value and as the key in
                    // the target map, so values must be keyed by the trimmed name.
                    name = name.trim();
                }

                if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.HEADER.getValue())) {
                    Object rawValue = inputParameterValueMap.get(name);
                    String value = rawValue == null ? null : String.valueOf(rawValue);
                    // A header is added only when it has a non-empty value. A null or "" value is
                    // skipped, and a non-string value is converted with String.valueOf, so 42
                    // becomes "42".
                    if (!StringUtils.isEmpty(value)) {
                        headerParamsMap.put(name, value);
                    }
                } else if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.QUERY.getValue())) {
                    // Query and path entries are stored even when the value is null. buildUrl
                    // later skips null query values and replaces empty path values with "".
                    queryParamsMap.put(name, inputParameterValueMap.get(name));
                } else if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.PATH.getValue())) {
                    pathParamsMap.put(name, inputParameterValueMap.get(name));
                }
            }
        });

        // 处理图形化配置界面，需要固定传入的header请求头参数，如Authorization、Token等
        if (commonHeaders != null && !commonHeaders.isEmpty()) {
            // Fixed headers are applied after the model-derived ones, so a configured key such as
            // Authorization overwrites a model value with the same trimmed key; a missing "value"
            // is stored as null.
            for (int i = 0; i < commonHeaders.size(); i++) {
                JSONObject header = commonHeaders.getJSONObject(i);
                String key = header.getString("key");
                // 传入的参数名字去掉首尾空格
                if (!StringUtils.isEmpty(key)) {
                    key = key.trim();
                }
                String value = header.getString("value");
                headerParamsMap.put(key, value);
            }
        }
    }

    /**
     * 构建带QUERY参数的URL完整请求链接
     *
     * @param server          OpenAPI中的server
     * @param path            OpenAPI中的path
     * @param pathParamsMap   PATH请求参数
     * @param queryParamsMap  QUERY请求参数
     * @return 完整的请求URL链接
     */
    public String buildUrl(String server, String path, final Map<String, Object> pathParamsMap,
                           final Map<String, Object> queryParamsMap) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(server).append(path);
        String url = urlBuilder.toString();

        // 获取PATH路径参数，并替换到URL中的{<参数名称>}的占位地方
        if (!pathParamsMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : pathParamsMap.entrySet()) {
                String pathParamName = entry.getKey();
                Object obj = entry.getValue();
                // A null or empty value becomes "". Any other value is URL-encoded as a single
                // segment, so "a b/c" becomes "a%20b%2Fc".
                String value = ObjectUtils.isEmpty(obj) ? "" : encodePathSegment(String.valueOf(obj));
                // The regex also matches spaces inside the braces, so "{ id }" is replaced as
                // well. quoteReplacement keeps "$" and "\" in the value literal, and every
                // occurrence of the placeholder is replaced.
                url = url.replaceAll(String.format("\\{\\s*%s\\s*\\}", pathParamName), Matcher.quoteReplacement(value));
            }
        }

        logger.info("解析OpenAPI接口URL:{}", url);

        // Collects query fragments in order: first the query already written in the URL, then one
        // name=value pair for each non-null entry in queryParamsMap.
        List<String> querys = new ArrayList<>(1);

        // 尝试获取直接写在URL中的请求参数，如：https://api.example.com/index?page=1&size=10
        try {
            // The query-map loop sits inside the same try block. If the URL cannot be parsed as a
            // URI, the error is logged and the query parameters from the map are left out as well.
            URI uri = new URI(url);
            // getRawQuery keeps the existing percent-encoding, so that text is copied back without
            // being encoded a second time.
            String query = uri.getRawQuery();
            if (!StringUtils.isEmpty(query)) {
                querys.add(query);
            }
            // 获取QUERY请求参数
            for (Map.Entry<String, Object> queryParam : queryParamsMap.entrySet()) {
                String queryParamName = queryParam.getKey();
                // A parameter without a value is not sent. Only the value is encoded, not the
                // name. Example: q="a b" gives "q=a+b".
                if (queryParam.getValue() == null) {
                    continue;
                }
                String queryParamValue = String.valueOf(queryParam.getValue());
                // URLEncoder uses form encoding, so a space becomes "+" here, unlike in path
                // segments.
                String encoderStr = URLEncoder.encode(queryParamValue, "utf-8");
                querys.add(String.format("%s=%s", queryParamName, encoderStr));
            }
        } catch (URISyntaxException e) {
            logger.error("解析OpenAPI接口URL异常，异常信息:{}", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            logger.error("解析OpenAPI接口URL异常，异常信息:{}", e.getMessage());
        }

        // 判断querys是否为空，不为空说明有QUERY请求参数，需要拼装URL
        if (querys.isEmpty()) {
            return url;
        } else {
            // Everything from the first '?' onward is removed and rebuilt from querys, so a query
            // written in the path is kept only through the getRawQuery result. Example: path
            // "/index?page=1" plus size=10 gives ".../index?page=1&size=10".
            if (url.contains("?")) {
                // Only the text before the first '?' is kept, and the query is then rebuilt from
                // querys, which already holds the original query as its first fragment.
                String preUrl = url.substring(0, url.indexOf("?"));
                return String.format("%s?%s", preUrl.trim(), StringUtils.join(querys, "&"));
            } else {
                // With no '?' in the URL, the joined fragments are simply appended after a new
                // '?'.
                return String.format("%s?%s", url.trim(), StringUtils.join(querys, "&"));
            }
        }
    }

    /**
     * 对PATH路径参数值进行URL编码
     */
    private static String encodePathSegment(String value) {
        try {
            // URLEncoder turns a space into "+", and the replace changes it to "%20" as path
            // segments expect; any "+" in the input was already encoded as "%2B" and is not
            // touched.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            logger.error("UTF-8 is not supported ,{}", e.getMessage());
            // UTF-8 is a charset every Java platform must support, so this fallback to "" is
            // reached only if encoding by that name fails.
            return "";
        }
    }

    /**
     * 发送Get请求
     */
    public BaseResult sendGetRequest(String server, String path, String method, Map<String, String> headerParamsMap,
                                     Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        // Any exception, whether from body parsing or from the HTTP call, becomes a failure result
        // whose message is prefixed and whose "output" is "".
        String result = null;
        String errorMsg = null;
        try {
            String url = this.buildUrl(server, path, pathParamsMap, queryParamsMap);
            logger.info("调用第三方OpenAPI工具URL:{},method:{},headerParams:{},queryParams:{}", url, method, headerParamsMap, queryParamsMap);
            Map<String, Object> body = new HashMap<>();
            if (data != null && !data.isEmpty()) {
                String bodyStr = data.getString("body");
                if (!StringUtils.isEmpty(bodyStr)) {
                    // A GET body is passed to the client as a map, so the body string must be a
                    // JSON object. If fastjson cannot read it as a map, the exception is caught
                    // below.
                    body = JSONObject.parseObject(bodyStr, Map.class);
                }
            }
            // The two numbers are passed straight to HttpClientUtils.get as 5000 and 20000.
            result = HttpClientUtils.get(url, headerParamsMap, body, 5 * 1000, 20 * 1000);
        } catch (Exception e) {
            errorMsg = String.format("调用第三方OpenAPI工具失败,错误信息:%s", e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        // Here errorMsg is still null, so an empty response gets the default failure message from
        // handlerResult.
        return handlerResult(result, errorMsg);
    }

    /**
     * 发送Delete请求
     */
    public BaseResult sendDeleteRequest(String server, String path, String method, Map<String, String> headerParamsMap,
                                        Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        // Works like sendGetRequest, but sends through HttpXmlUtils.delete, which takes no numeric
        // arguments.
        String result = null;
        String errorMsg = null;
        try {
            String url = this.buildUrl(server, path, pathParamsMap, queryParamsMap);
            logger.info("调用第三方OpenAPI工具URL:{},method:{},headerParams:{},queryParams:{}", url, method, headerParamsMap, queryParamsMap);
            Map<String, Object> body = new HashMap<>();
            if (data != null && !data.isEmpty()) {
                String bodyStr = data.getString("body");
                if (!StringUtils.isEmpty(bodyStr)) {
                    body = JSONObject.parseObject(bodyStr, Map.class);
                }
            }
            result = HttpXmlUtils.delete(url, headerParamsMap, body);
        } catch (Exception e) {
            errorMsg = String.format("调用第三方OpenAPI工具失败,错误信息:%s", e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);
    }


    /**
     * 发送Post请求
     */
    public BaseResult sendPostRequest(String server, String path, String method, Map<String, String> headerParamsMap,
                                      Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        String result = null;
        String errorMsg = null;
        try {
            String url = this.buildUrl(server, path, pathParamsMap, queryParamsMap);
            logger.info("调用第三方OpenAPI工具URL:{},method:{},headerParams:{},queryParams:{}", url, method, headerParamsMap, queryParamsMap);

            // With no body data the request is sent as a form post with an empty parameter map.
            if (data == null || data.isEmpty()) {
                result = HttpXmlUtils.post(url, headerParamsMap, new HashMap<>());
            } else {
                String body = data.getString("body");
                String contentType = data.getString("contentType");
                if (StringUtils.isEmpty(contentType)) {
                    // These early failures are returned directly and do not go through
                    // handlerErrorResult, so no "output" key is set in the result data.
                    return BaseResult.fail("请求的requestBody中参数contentType的值为空");
                }
                logger.info("调用第三方OpenAPI工具URL:{},contentType:{},method:{},body:{}", url, contentType, method, body);
                if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())) {
                    // The urlencoded body string is decoded into a map before it is posted.
                    Map<String, Object> urlBody = handlerHttpWwwFormBody(body);
                    result = HttpXmlUtils.post(url, headerParamsMap, urlBody);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
                    result = HttpXmlUtils.postApplicationJSON(url, headerParamsMap, body);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())) {
                    // transforms throws KDBizException when the multipart text cannot be parsed,
                    // and that exception is handled by the first catch.
                    List<HttpClientUtils.FormDataEntity> entities = this.transforms(body);
                    result = HttpClientUtils.postFormData(url, headerParamsMap, entities, 5 * 1000, 20 * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
                    result = HttpXmlUtils.postXmlRequest(url, headerParamsMap, body);
                } else {
                    return BaseResult.fail(String.format("暂不支持contentType为%s的请求", contentType));
                }
            }
        } catch (KDBizException e) {
            errorMsg = e.getMessage();
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        } catch (Exception e) {
            errorMsg = String.format("调用第三方OpenAPI工具失败,错误信息:%s", e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);
    }


    /**
     * Splits on "&" and then on the first "=", and URL-decodes both sides, so "+" turns into a
     * space. Example: "a=1&b=x%20y&c&d=" gives a="1", b="x y", c="" and d="". A pair whose "=" is
     * at index 0, such as "=v", is kept whole as its key with value "". Keys without "=" are not
     * decoded, and a repeated key keeps its last value.
     */
    private static Map<String, Object> handlerHttpWwwFormBody(String encodedStr) {
        // 使用HashMap来存储解析后的参数
        Map<String, Object> params = new HashMap<>();

        // 根据"&"分割参数
        String[] pairs = encodedStr.split("&");
        for (String pair : pairs) {
            // 根据"="分割键和值
            int idx = pair.indexOf("=");
            try {
                // 解码并存入Map
                String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                // The length check keeps a trailing "=" from producing an empty substring to
                // decode, so that case falls to "".
                String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "";
                params.put(key, value);
            } catch (UnsupportedEncodingException e) {
                // 处理异常，通常是不支持UTF-8编码
                logger.error("UTF-8 is not supported ,{}", e.getMessage());
            }
        }

        return params;
    }

    /**
     * 把multipart/form-data格式的请求体解析为表单数据列表
     *
     * @param body multipart/form-data格式的请求体
     * @return List<HttpClientUtils.FormDataEntity>
     */
    private List<HttpClientUtils.FormDataEntity> transforms(String body) {
        List<HttpClientUtils.FormDataEntity> datas = new ArrayList<>();
        try {
            MultiPartStringParser parser = new MultiPartStringParser(body);
            Map<String, FormDataEntity> parameters = parser.getParameters();
            if (parameters != null && !parameters.isEmpty()) {
                for (Map.Entry<String, FormDataEntity> param : parameters.entrySet()) {
                    String key = param.getKey();
                    FormDataEntity entity = param.getValue();
                    FormDataEntity.FormType formType = entity.getFormType();
                    if (FormDataEntity.FormType.STRING == formType) {
                        HttpClientUtils.FormDataEntity formDataEntity = new HttpClientUtils.FormDataEntity(key, entity.getValueString());
                        datas.add(formDataEntity);
                    } else if (FormDataEntity.FormType.FILE == formType) {
                        HttpClientUtils.FormDataEntity formDataEntity = new HttpClientUtils.FormDataEntity(key, entity.getValueInputStream(), entity.getFileName());
                        datas.add(formDataEntity);
                    }
                }
            }
            return datas;
        } catch (Exception e) {
            String errorMsg = String.format("解析Http ContentType为multipart/form-data时的请求体出错,%s", e.getMessage());
            logger.error(errorMsg);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * PUT请求
     */
    public BaseResult sendPutRequest(String server, String path, String method, Map<String, String> headerParamsMap,
                                     Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        // Mirrors sendPostRequest except that there is no multipart branch, so a
        // multipart/form-data PUT reaches the unsupported-content-type failure.
        String result = null;
        String errorMsg = null;
        try {
            String url = this.buildUrl(server, path, pathParamsMap, queryParamsMap);
            logger.info("调用第三方OpenAPI工具URL:{},method:{},headerParams:{},queryParams:{}", url, method, headerParamsMap, queryParamsMap);

            if (data == null || data.isEmpty()) {
                // With no body data the PUT is sent with an empty parameter map, just as a POST
                // is.
                result = HttpXmlUtils.put(url, headerParamsMap, new HashMap<>());
            } else {
                String body = data.getString("body");
                String contentType = data.getString("contentType");
                if (StringUtils.isEmpty(contentType)) {
                    return BaseResult.fail("请求的requestBody中参数contentType的值为空");
                }
                logger.info("调用第三方OpenAPI工具URL:{},contentType:{},method:{},body:{}", url, contentType, method, body);
                if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())) {
                    Map<String, Object> urlBody = handlerHttpWwwFormBody(body);
                    result = HttpXmlUtils.put(url, headerParamsMap, urlBody);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
                    result = HttpXmlUtils.putApplicationJSON(url, headerParamsMap, body);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
                    result = HttpXmlUtils.putXmlRequest(url, headerParamsMap, body);
                } else {
                    return BaseResult.fail(String.format("暂不支持contentType为%s的请求", contentType));
                }
            }
        } catch (Exception e) {
            errorMsg = String.format("调用第三方OpenAPI工具失败,错误信息:%s", e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);
    }

    /**
     * 调用第三方OpenAPI工具，封装 Get、Post、Delete和Put请求
     */
    public BaseResult sendCall(String server, String path, String method, Map<String, String> headerParamsMap,
                               Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        // The method is compared case-insensitively with the HttpMethod names. Any other method,
        // including null, returns a failure result without sending a request.
        if (StringUtils.equalsIgnoreCase(method, HttpMethod.GET.toString())) {
            return this.sendGetRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
        } else if (StringUtils.equalsIgnoreCase(method, HttpMethod.POST.toString())) {
            return this.sendPostRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
        } else if (StringUtils.equalsIgnoreCase(method, HttpMethod.DELETE.toString())) {
            return this.sendDeleteRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
        } else if (StringUtils.equalsIgnoreCase(method, HttpMethod.PUT.toString())) {
            return this.sendPutRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
        } else {
            return BaseResult.fail(String.format("暂不支持Http %s请求方法", method));
        }
    }

    /**
     * 统一封装返回结果，接口返回内容为空时视为调用失败
     */
    private static BaseResult handlerResult(String result, String errorMsg) {
        // A null or empty response is reported as a failure, using errorMsg when one is given and
        // otherwise a default message, with "output" set to "". Any other response is returned as
        // success with the raw response text as "output".
        JSONObject data = new JSONObject();
        logger.info("调用第三方OpenAPI工具接口返回:{}", result);
        if (StringUtils.isEmpty(result)) {
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = "调用第三方OpenAPI工具失败，接口返回状态码非200";
            }
            data.put("output", "");
            BaseResult br = BaseResult.fail(errorMsg);
            br.setData(data);
            return br;
        } else {
            data.put("output", result);
        }
        return new BaseResult(data);
    }

    /**
     * Builds the same data shape as the failure branch of handlerResult, so callers can read
     * "output" from the data whether the call succeeded or not.
     */
    private static BaseResult handlerErrorResult(String errorMsg) {
        JSONObject data = new JSONObject();
        data.put("output", "");
        BaseResult br = BaseResult.fail(errorMsg);
        br.setData(data);
        return br;
    }
}
