/*
 * Turns an OpenAPI 3 JSON document into model objects, then flattens it into one OperationParam
 * per operation, keyed by operation id. parserSwaggerConfig reads info, tags, servers, security,
 * components and paths; getPaths walks each path's get, post, put and delete keys with
 * parseGetOperation or parsePostOperation, and both of these share parseOperation for summary,
 * responses, tags and security. parseOperationParam then takes the first server, merges path-level
 * with operation-level parameters and looks up each operation's security scheme names among the
 * components' schemes. buildOperationId fills in any missing operation id from the path and
 * method.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Components;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Info;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Operation;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Path;
import kd.ai.gai.core.agent.tool.openapi.v3.models.RequestBody;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Schema;
import kd.ai.gai.core.agent.tool.openapi.v3.models.SecurityRequirement;
import kd.ai.gai.core.agent.tool.openapi.v3.models.SecurityScheme;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Server;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Tag;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * OpenAPI相关工具方法
 */
public class OpenAPIUtils {
    private static final Log logger = LogFactory.getLog(OpenAPIUtils.class);

    /**
     * 解析原始字符串为 OpenAPI
     */
    public static OpenAPI parserSwaggerConfig(String swaggerConfig) {
        // Feature.OrderedField keeps object keys in the order they appear in the text.
        JSONObject swagger = JSONObject.parseObject(swaggerConfig, Feature.OrderedField);
        return parserSwaggerConfig(swagger);
    }

    /**
     * 解析openapi
     */
    public static OpenAPI parserSwaggerConfig(JSONObject swagger) {
        // The version string is copied as it stands; nothing here checks that it is 3.x.
        String openapi = swagger.getString("openapi");
        Info info = JSONObject.parseObject(swagger.getString("info"), Info.class);

        List<Tag> tags = new ArrayList<>();
        // tags
        JSONArray tagArrays = swagger.getJSONArray("tags");
        // Absent or empty tags leave an empty list rather than null.
        if (tagArrays != null && !tagArrays.isEmpty()) {
            tags = JSONArray.parseArray(tagArrays.toJSONString(), Tag.class);
        }

        List<Server> servers = new ArrayList<>();
        JSONArray serverArrays = swagger.getJSONArray("servers");
        // Without servers a single relative server "/" is added, so a model built here always
        // gives parseOperationParam a servers.get(0) to read.
        if (serverArrays != null && !serverArrays.isEmpty()) {
            servers = JSONArray.parseArray(serverArrays.toJSONString(), Server.class);
        } else {
            servers.add(new Server("/"));
        }

        // Document-level security is only stored on the OpenAPI object; handlerOperation reads
        // each operation's own security list, so a requirement declared only here does not reach
        // any OperationParam.
        List<SecurityRequirement> security = JSONArray.parseArray(swagger.getString("security"), SecurityRequirement.class);

        Map<String, Path> paths = new LinkedHashMap<>();
        // The paths object is re-parsed into a map from path string to its path item object, and
        // getPaths turns each entry into a Path.
        Map<String, JSONObject> pathsRoot = JSONObject.parseObject(swagger.getString("paths"), Map.class);
        //path 下的接口信息
        getPaths(pathsRoot, paths);

        OpenAPI openAPI = new OpenAPI();
        //component
        JSONObject components = swagger.getJSONObject("components");
        // Components stays unset when absent; parseOperationParam then has no security schemes to
        // look up.
        if (components != null) {
            Components component = JSONObject.parseObject(components.toJSONString(), Components.class);
            openAPI.setComponents(component);
        }

        openAPI.setOpenapi(openapi);
        openAPI.setInfo(info);
        openAPI.setTags(tags);
        openAPI.setSecurity(security);
        openAPI.setPaths(paths);
        openAPI.setServers(servers);

        return openAPI;
    }

    /**
     * 获取接口信息
     */
    private static void getPaths(final Map<String, JSONObject> pathsRoot, final Map<String, Path> paths) {
        // A document without paths leaves the paths map empty instead of failing.
        if (pathsRoot == null || pathsRoot.isEmpty()) {
            //某些openapi 可以没有paths
            return;
        }
        // Each path key is handled on its own; a null or empty path item is logged and then
        // skipped, with no entry added to paths.
        pathsRoot.keySet().stream().forEach(new Consumer<String>() {
            @Override
            public void accept(String location) {
                JSONObject operations = pathsRoot.get(location);
                Path path = new Path();
                logger.info("解析Path({})", location);
                if (operations == null || operations.isEmpty()) {
                    return;
                }
                // Path-level summary, description, $ref and shared parameters are copied before
                // the method keys are scanned; the shared parameters are merged into each
                // operation later by combineParameters.
                path.setSummary(operations.getString("summary"));
                path.setDescription(operations.getString("description"));
                path.set$ref(operations.getString("$ref"));
                if (operations.containsKey("parameters")) {
                    path.setParameters(JSONArray.parseArray(operations.getString("parameters"), Parameter.class));
                }
                // Every key of the path item is tested against the method names, so keys such as
                // summary or parameters simply match no branch.
                operations.keySet().stream().forEach(new Consumer<String>() {
                    @Override
                    public void accept(String key) {
                        // Method keys match case-insensitively. Other methods (patch, head,
                        // options, trace) are ignored.
                        if (StringUtils.equalsIgnoreCase(key, HttpMethod.GET.toString())) {
                            JSONObject operation = operations.getJSONObject(key);
                            // GET goes through the parser that ignores any requestBody.
                            Operation op = parseGetOperation(operation);
                            if (StringUtils.isEmpty(op.getOperationId())) {
                                // The key is passed as written, so a "GET" key on "/pets" gives
                                // "pets_GET"; an id set here stays, because handlerOperation
                                // builds one only when none is set.
                                op.setOperationId(buildOperationId(location, key));
                            }
                            path.setGet(op);
                        } else if (StringUtils.equalsIgnoreCase(key, HttpMethod.POST.toString())) {
                            JSONObject operation = operations.getJSONObject(key);
                            Operation op = parsePostOperation(operation);
                            if (StringUtils.isEmpty(op.getOperationId())) {
                                op.setOperationId(buildOperationId(location, key));
                            }
                            path.setPost(op);
                        } else if (StringUtils.equalsIgnoreCase(key, HttpMethod.PUT.toString())) {
                            JSONObject operation = operations.getJSONObject(key);
                            // PUT reuses the POST parser, so its requestBody is read as well.
                            Operation op = parsePostOperation(operation);
                            if (StringUtils.isEmpty(op.getOperationId())) {
                                op.setOperationId(buildOperationId(location, key));
                            }
                            path.setPut(op);
                        } else if (StringUtils.equalsIgnoreCase(key, HttpMethod.DELETE.toString())) {
                            JSONObject operation = operations.getJSONObject(key);
                            // DELETE also goes through parsePostOperation and keeps any
                            // requestBody.
                            Operation op = parsePostOperation(operation);
                            if (StringUtils.isEmpty(op.getOperationId())) {
                                op.setOperationId(buildOperationId(location, key));
                            }
                            path.setDelete(op);
                        }
                    }
                });
                // The Path is stored even when no method key matched, with all four operations
                // null; parseOperationParam then makes nothing for it.
                paths.put(location, path);

            }
        });
    }

    /**
     * 解析GET接口信息
     */
    private static Operation parseGetOperation(JSONObject operation) {
        // Only the common fields and the parameters list are taken for GET.
        Operation op = new Operation();
        parseOperation(op, operation);
        List<Parameter> parameters = new LinkedList<>();
        JSONArray paramArrays = operation.getJSONArray("parameters");
        // An absent or empty parameters array leaves an empty list, never null, which
        // combineParameters needs because it calls isEmpty on it.
        if (paramArrays != null && !paramArrays.isEmpty()) {
            parameters = JSONArray.parseArray(paramArrays.toJSONString(), Parameter.class);
        }
        op.setParameters(parameters);
        return op;
    }

    /**
     *  解析接口信息
     */
    private static Operation parsePostOperation(JSONObject operation) {
        Operation op = new Operation();
        parseOperation(op, operation);
        // The whole requestBody object is re-parsed into RequestBody; when it is absent the
        // operation's request body stays unset.
        JSONObject requestBody = operation.getJSONObject("requestBody");
        if (requestBody != null) {
            RequestBody body = JSONObject.parseObject(requestBody.toJSONString(), RequestBody.class);
            op.setRequestBody(body);
        }

        List<Parameter> parameters = new LinkedList<>();
        JSONArray paramArrays = operation.getJSONArray("parameters");
        if (paramArrays != null && !paramArrays.isEmpty()) {
            parameters = JSONArray.parseArray(paramArrays.toJSONString(), Parameter.class);
        }
        op.setParameters(parameters);
        return op;
    }

    /**
     * 公共方法
     */
    private static void parseOperation(Operation op, JSONObject operation) {
        // Fills the fields shared by every method; both parsers call this first and then set their
        // own parameters and body.
        op.setSummary(operation.getString("summary"));
        op.setDescription(operation.getString("description"));
        op.setOperationId(operation.getString("operationId"));
        // getBoolean gives null when "deprecated" is missing, so the flag can be null rather than
        // false.
        op.setDeprecated(operation.getBoolean("deprecated"));
        Map<String, Response> responses = new LinkedHashMap<>();
        // responses maps each status code, such as "200" or "default", to its response object.
        Map<String, JSONObject> responsesRoot = JSONObject.parseObject(operation.getString("responses"), Map.class);
        if (ObjectUtils.isEmpty(responsesRoot)) {
            //某些openapi 可以没有response
        } else {
            for (Map.Entry<String, JSONObject> e1 : responsesRoot.entrySet()) {
                String mapKey = e1.getKey();
                JSONObject responseObj = e1.getValue();
                Response response = new Response();
                // A null response object still stores an empty Response under its status code.
                if (responseObj != null) {
                    response.setDescription(responseObj.getString("description"));
                    JSONObject contentObj = responseObj.getJSONObject("content");
                    // Each media type under content becomes a MediaType that holds only its
                    // schema; no other media-type field is copied.
                    if (contentObj != null && !contentObj.isEmpty()) {
                        Map<String, MediaType> contentMap = new HashMap<>(contentObj.keySet().size());

                        for (String contentType : contentObj.keySet()) {
                            JSONObject content = contentObj.getJSONObject(contentType);
                            if (content == null) {
                                continue;
                            }
                            JSONObject schemaObj = content.getJSONObject("schema");
                            // The schema is copied by writing it to JSON text and parsing that
                            // into Schema.
                            Schema schema = JSONObject.parseObject(JSONObject.toJSONString(schemaObj), Schema.class);
                            MediaType mediaType = new MediaType();
                            mediaType.setSchema(schema);
                            contentMap.put(contentType, mediaType);
                        }
                        response.setContent(contentMap);
                    }
                }

                responses.put(mapKey, response);
            }
        }
        op.setResponses(responses);
        List<String> tags = new ArrayList<>();
        JSONArray arrays = operation.getJSONArray("tags");
        if (arrays != null && !arrays.isEmpty()) {
            tags = JSONArray.parseArray(arrays.toJSONString(), String.class);
        }

        op.setTags(tags);
        // Each element of the security array is one requirement mapping scheme name to scopes, so
        // {"api_key": []} becomes {api_key=[]}; null or empty elements are dropped.
        List<Map<String, List<String>>> security = new ArrayList<>(1);
        JSONArray securitys = operation.getJSONArray("security");
        if (securitys != null && !securitys.isEmpty()) {
            for (int i = 0; i < securitys.size(); i++) {
                JSONObject securityObj = securitys.getJSONObject(i);
                if (securityObj != null && !securityObj.isEmpty()) {
                    Map<String, List<String>> securityMap = new HashMap<>();
                    for (String securitySchema : securityObj.keySet()) {
                        JSONArray array = securityObj.getJSONArray(securitySchema);
                        List<String> scopes = JSONObject.parseArray(JSONObject.toJSONString(array), String.class);
                        // A null scope array becomes an empty list, so each stored scheme has a
                        // non-null scope list.
                        securityMap.put(securitySchema, scopes != null ? scopes : new ArrayList<>());
                    }
                    security.add(securityMap);
                }
            }
        }
        // security is always set, and is empty when the operation declares none.
        op.setSecurity(security);
    }

    /**
     * 解析操作信息，按照路径进行拆分
     *
     * @return 接口id 接口完整信息
     */
    public static Map<String, OperationParam> parseOperationParam(OpenAPI openAPI) {
        // Results are keyed by operation id; a null OpenAPI gives an empty map.
        Map<String, OperationParam> operationParamMap = new HashMap<>();
        if (openAPI != null) {
            Map<String, Path> pathMap = openAPI.getPaths();
            List<Server> servers = openAPI.getServers();
            Components components = openAPI.getComponents();
            Map<String, SecurityScheme> securitySchemes = null;
            if (components != null) {
                securitySchemes = components.getSecuritySchemes();
            }

            // Only the first server URL is used for every operation.
            String server = servers.get(0).getUrl();
            // Each path is handled in the order GET, POST, PUT, DELETE; when two operations share
            // an id, the one stored later replaces the earlier entry.
            for (Map.Entry<String, Path> entry : pathMap.entrySet()) {
                String locationPath = entry.getKey();
                Path path = entry.getValue();
                if (path == null) {
                    continue;
                }
                List<Parameter> pathParameters = path.getParameters();
                Operation getOp = path.getGet();
                if (getOp != null) {
                    handlerOperation(getOp, HttpMethod.GET, server, locationPath, pathParameters, operationParamMap, securitySchemes);
                }
                Operation postOp = path.getPost();
                if (postOp != null) {
                    handlerOperation(postOp, HttpMethod.POST, server, locationPath, pathParameters, operationParamMap, securitySchemes);
                }
                Operation putOp = path.getPut();
                if (putOp != null) {
                    handlerOperation(putOp, HttpMethod.PUT, server, locationPath, pathParameters, operationParamMap, securitySchemes);
                }
                Operation deleteOp = path.getDelete();
                if (deleteOp != null) {
                    handlerOperation(deleteOp, HttpMethod.DELETE, server, locationPath, pathParameters, operationParamMap, securitySchemes);
                }
            }
        }
        return operationParamMap;
    }

    /**
     * Builds one OperationParam from an operation and stores it under its id. Path-level
     * parameters are merged in, requestBody and responses are passed through, and each scheme name
     * in the operation's security is looked up in the components' securitySchemes.
     */
    private static void handlerOperation(Operation operation, HttpMethod method, String server, String locationPath, List<Parameter> pathParameters
            , Map<String, OperationParam> operationParamMap, Map<String, SecurityScheme> securitySchemes) {
        String operationId = operation.getOperationId();

        // Here the method is lowercased, so "/pets" with GET gives "pets_get".
        if (StringUtils.isEmpty(operationId)) {
            //OpenAPI 中可以省略掉 operationId
            operationId = buildOperationId(locationPath, method.toString().toLowerCase(Locale.ROOT));
        }
        List<Parameter> opParameters = operation.getParameters();
        List<Parameter> parameters = combineParameters(pathParameters, opParameters);
        RequestBody requestBody = operation.getRequestBody();
        OperationParam op = new OperationParam(server, operationId, locationPath, method.toString(), parameters);
        op.setRequestBody(requestBody);
        Map<String, Response> responseMap = operation.getResponses();
        op.setResponses(responseMap);
        // An operation with no security leaves the OperationParam's schemes unset.
        List<Map<String, List<String>>> securities = operation.getSecurity();

        //构建鉴权
        if (securities == null || securities.isEmpty()) {
        } else {
            //单独对接口鉴权
            List<SecurityScheme> securitySchemeList = new ArrayList<>(1);
            // Every scheme name from all requirement objects goes into one flat list; when
            // securitySchemes is null the list stays empty but is still set.
            for (Map<String, List<String>> entry : securities) {
                for (Map.Entry<String, List<String>> entryMap : entry.entrySet()) {
                    //key 为 安全方案名称
                    String securitySchemaName = entryMap.getKey();
                    if (securitySchemes != null) {
                        SecurityScheme scheme = securitySchemes.get(securitySchemaName);
                        securitySchemeList.add(scheme);
                    }
                }
            }
            op.setSecuritySchemes(securitySchemeList);
        }

        // An id already in the map is overwritten.
        operationParamMap.put(operationId, op);
    }

    /**
     * Removes every slash from the path and appends the method, so "/pets/{id}" with "get" gives
     * "pets{id}_get"; "/" has no special meaning as a regex, so replaceAll matches it literally.
     */
    private static String buildOperationId(String locationPath, String method) {
        String operationId = String.format("%s_%s", locationPath.replaceAll("/", ""), method);
        return operationId;
    }

    public static Map<String, OperationParam> parseOperationParam(String swaggerConfig) {
        // Parses the text into an OpenAPI and then flattens it into OperationParams.
        OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(swaggerConfig);
        return parseOperationParam(openAPI);
    }

    /**
     * 合并Path中的parameter 和 op中的parameter
     */
    private static List<Parameter> combineParameters(List<Parameter> pathParameters, List<Parameter> opParameters) {

        // isEmpty is called on both lists, so neither may be null; operations parsed in this class
        // always carry a non-null list.
        if (pathParameters.isEmpty()) {
            return opParameters;
        } else if (opParameters.isEmpty()) {
            return pathParameters;
        } else {
            // Parameters are keyed by name only: path parameters go in first, and an operation
            // parameter with the same name replaces one. If the path has id and trace and the
            // operation has id and q, the result is the path's trace plus the operation's id and
            // q, in HashMap iteration order rather than declaration order.
            Map<String, Parameter> parameterMap = new HashMap<>();

            pathParameters.stream().forEach(new Consumer<Parameter>() {
                @Override
                public void accept(Parameter parameter) {
                    parameterMap.put(parameter.getName(), parameter);
                }
            });

            opParameters.stream().forEach(new Consumer<Parameter>() {
                @Override
                public void accept(Parameter parameter) {
                    parameterMap.put(parameter.getName(), parameter);
                }
            });
            return parameterMap.values().stream().collect(Collectors.toList());
        }
    }

    /**
     * 生成主键id
     *
     * @return 返回主键id
     */
    public static long genLongId() {
        // Delegates to the platform's ID generator for a new long key.
        return ID.genLongId();
    }


}
