/*
 * Holds the shared names and fixed values that tool configuration code uses: form and field
 * identifiers for tool and agent records, keys of the JSON app parameters that describe an API
 * service and its authentication, OAuth2 and platform token request fields, header names, token
 * endpoint suffixes and XML serialization markers. Nested enums map stored type codes to tool
 * kinds, request content types to MIME strings, and OpenAPI parameter locations to their keywords.
 * Nested classes group the key names for API rows, OpenAPI operations, page operations and custom
 * actions. Nothing here holds state: every member is a compile-time constant or an enum constant
 * with no setters.
 */
package kd.ai.gai.core.agent.tool;

public class ToolConstant {

    //工具属性
    public static final String GAI_TOOL_FORM_ID = "gai_tool";
    /**
     * 工具id
     */
    public static final String GAI_TOOL_FIELD_ID = "id";
    /**
     * 配置标识
     */
    public static final String GAI_TOOL_FIELD_CONFIG_TAG = "config_tag";
    /**
     * 工具类型
     */
    public static final String GAI_TOOL_FIELD_TOOL_TYPE = "tool_type";
    /**
     * 编码
     */
    public static final String GAI_TOOL_FIELD_NUMBER = "number";
    /**
     * 名称
     */
    public static final String GAI_TOOL_FIELD_NAME = "name";
    /**
     * 是否预置
     */
    public static final String GAI_TOOL_FIELD_PRESET = "ispreset";
    /**
     * 描述
     */
    public static final String GAI_TOOL_FIELD_DESCRIPTION = "description";
    /**
     * 状态
     */
    public static final String GAI_TOOL_FIELD_STATUS = "status";
    /**
     * 是否启用
     */
    public static final String GAI_TOOL_FIELD_ENABLE = "enable";

    /**
     * 智能体卡片
     */
    public static final String GAI_AGENT_FORM_ID = "gai_agent";
    /**
     * 智能体-工具 子实体
     */
    public static final String GAI_AGENT_TOOL_ENTITY = "gai_agent_tool";

    /**
     * 启用状态
     */
    public static final int GAI_TOOL_FIELD_ENABLE_YES = 1;
    /**
     * 未启用状态
     */
    public static final int GAI_TOOL_FIELD_ENABLE_NO = 0;

    /**
     * 重要属性前端颜色-绿色，调试成功
     */
    public static final String API_COLOR_SUCCESS = "green";
    /**
     * 重要属性前端颜色-红色，调试失败或未调试
     */
    public static final String API_COLOR_FAILED = "red";

    /**
     * 支持的openapi方法
     */
    public static final String OPENAPI_SUPPORT_METHODS = "get,put,post,delete,options,head,patch,trace";



    /**
     * 应用参数 鉴权方式
     */
    public static final String AUTH_TYPE = "authtype";
    /**
     * Key under the app parameters for the API description document, in the same camelCase key
     * family as serviceConfig, headerList and bodyParamList below.
     */
    public static final String SWAGGER_SCHEMA = "swaggerSchema";
    /**
     * 应用参数 服务配置
     */
    public static final String SERVICE_CONFIG = "serviceConfig";
    /**
     * 应用参数 请求头设置
     */
    public static final String HEADER_LIST = "headerList";
    /**
     * 应用参数 请求体设置
     */
    public static final String BODY_PARAMS_LIST = "bodyParamList";

    /**
     * 服务配置 api 接口列表
     */
    public static final String API_LIST = "apiList";
    /**
     * Separate key from swaggerSchema, so both schemas can sit side by side in one parameter
     * object without overwriting each other.
     */
    public static final String LLM_SCHEMA = "llmSchema";
    /**
     * 应用参数 OAuth2.0详细配置
     */
    public static final String OAUTH_CONFIG = "oauthConfig";
    /**
     * Key for the platform access-token settings, kept next to oauthConfig as a distinct entry.
     */
    public static final String COSMIC_ACCESS_TOKEN_CONFIG = "cosmicAccessTokenConfig";

    /**
     * Keys for tool call results and request payloads; REQUEST_DATA_BODY has the same value, body,
     * as OpenAPIConstant.BODY, so either constant addresses the same map entry.
     */
    public static final String OUTPUT = "output";
    public static final String LLM_VALUE = "llmValue";
    public static final String CHUNK_LIST = "chunkList";
    public static final String CONTENT_TYPE = "contentType";
    public static final String REQUEST_DATA_BODY = "body";

    /**
     * XML declaration naming UTF-8 encoding; it ends right at ?> with no trailing newline, so any
     * appended text follows it directly.
     */
    public static final String APPLICATION_XML_PRE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * 用于标识xml每个属性对应的节点名称
     */
    public static final String XML_NODE_NAME_KEY = "_$XML_NODE_NAME$_";
    /**
     * 是否用标签包裹，用于对象类型的属性
     */
    public static final String XML_WRAPPED_KEY = "_$XML_WRAPPED$_";

    /**
     * oauth2返回值的结构
     * 错误码
     */
    public static final String OAUTH_RESPONSE_FILED_ERROR = "error";
    /**
     * Field names follow the standard OAuth2 error response, where error holds the error code and
     * error_description holds the readable message.
     */
    public static final String OAUTH_RESPONSE_FILED_ERROR_DESCRIPTION = "error_description";

    /**
     * oauth2认证，请求内容的结构
     * 客户端ID
     */
    public static final String OAUTH_REQUEST_FILED_CLIENT_ID = "client_id";
    /**
     * 客户端密钥
     */
    public static final String OAUTH_REQUEST_FILED_CLIENT_SECRET = "client_secret";
    /**
     * 授权类型
     */
    public static final String OAUTH_REQUEST_FILED_GRANT_TYPE = "grant_type";
    /**
     * client_credentials
     */
    public static final String OAUTH_REQUEST_FILED_CLIENT_CREDENTIALS = "client_credentials";

    /**
     * oauth2认证参数
     * 客户端ID
     */
    public static final String OAUTH_PARAM_CLIENT_ID = "client_id";
    /**
     * 客户端密钥
     */
    public static final String OAUTH_PARAM_CLIENT_SECRET = "client_secret";
    /**
     * 授权范围
     */
    public static final String OAUTH_PARAM_SCOPE = "scope";
    /**
     * 授权链接
     */
    public static final String OAUTH_PARAM_AUTHORIZATION_URL = "authorization_url";
    /**
     * token获取链接
     */
    public static final String OAUTH_PARAM_TOKEN_URL = "token_url";

    /**
     * 参数自动填充 可选参数
     * 填充位置
     */
    public static final String SERVICE_AUTH_PARAM_LOCATION = "location";
    /**
     * 参数名称
     */
    public static final String SERVICE_AUTH_PARAM_PARAM_NAME = "paramName";
    /**
     * 参数值
     */
    public static final String SERVICE_AUTH_PARAM_PARAM_VALUE = "paramValue";

    /**
     * cosmic 认证相关
     * cosmic api调用客户端ID
     */
    public static final String COSMIC_PARAM_CLIENT_ID = "client_id";
    /**
     * cosmic api调用客户端密钥
     */
    public static final String COSMIC_PARAM_CLIENT_SECRET = "client_secret";
    /**
     * Field names for the platform token request are case-sensitive and mixed in style: nonce,
     * username, timestamp, usertype and user are lower case while accountId is camelCase, so each
     * must be sent exactly as written.
     */
    public static final String COSMIC_PARAM_NONCE = "nonce";
    public static final String COSMIC_PARAM_USER_NAME = "username";
    public static final String COSMIC_PARAM_ACCOUNT_ID = "accountId";
    public static final String COSMIC_PARAM_TIMESTAMP = "timestamp";
    public static final String COSMIC_PARAM_USER_TYPE = "usertype";
    public static final String COSMIC_PARAM_USER = "user";



    /**
     * Key for the app token; appId and appSecret below are the credentials of the same app, and
     * the token URL key reuses the value token_url also held by OAUTH_PARAM_TOKEN_URL.
     */
    public static final String COSMIC_PARAM_APP_TOKEN = "apptoken";
    /**
     * 应用id
     */
    public static final String COSMIC_PARAM_APP_ID = "appId";
    /**
     * 应用密钥
     */
    public static final String COSMIC_PARAM_APP_SECRET = "appSecret";
    /**
     * cosmic获取token的url
     */
    public static final String COSMIC_PARAM_ACCESS_TOKEN_URL = "token_url";

    /**
     * 苍穹AccessToken请求头名称
     */
    public static final String COSMIC_AUTH_TOKEN_HTTP_HEADER_NAME = "accesstoken";

    /**
     * OpenApi accessToken请求头名称
     */
    public static final String OPENAPI_ACCESS_TOKEN_HTTP_HEADER_NAME = "access_token";


    /**
     * openapi 测试
     */
    public static final String GAI_TOOL_OPENAPI_TEST_FORM_ID = "gai_tool_api_test";

    /**
     * openapi 导入
     */
    public static final String GAI_TOOL_OPENAPI_URL_IMPORT_FORM_ID = "gai_tool_api_import";

    /**
     * openapi 示例
     */
    public static final String GAI_TOOL_OPENAPI_EXAMPLE_FORM_ID = "gai_tool_api_example";

    /**
     * openapi 示例值
     */
    public static final String GAI_TOOL_API_EXAMPLE_STR = "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"Gaode weather query\",\"description\":\"weather query\",\"version\":\"v1.0.0\"},\"servers\":[{\"url\":\"https://restapi.amap.com/v3\"}],\"paths\":{\"/weather/weatherInfo\":{\"get\":{\"summary\":\"weather query\",\"description\":\"weather query\",\"operationId\":\"GetWeather\",\"parameters\":[{\"name\":\"city\",\"in\":\"query\",\"description\":\"city code\",\"required\":true,\"schema\":{\"type\":\"string\"}},{\"name\":\"key\",\"in\":\"query\",\"description\":\"access key\",\"required\":true,\"schema\":{\"type\":\"string\"}}],\"deprecated\":false}}},\"components\":{\"schemas\":{}}}";


    /**
     * 调用参数
     */
    public static final String GAI_PARAMS = "gaiParams";
    /**
     * Key for the chat session id, a sibling of gaiParams among the call parameters.
     */
    public static final String CHAT_SESSION_ID = "chatSessionId";
    /**
     * The value is the upper-case string PAGE_ID, distinct from ROOT_PAGE_ID below, which names
     * the form's root page rather than the business page.
     */
    public static final String BIZ_PAGE_ID = "PAGE_ID";
    /**
     * 表单的根pageid
     */
    public static final String ROOT_PAGE_ID = "ROOT_PAGE_ID";
    /**
     * 标准openapi 6 获取accesstoken接口地址
     */
    public static final String OPENAPI_6_ACCESS_TOKEN_URL_SUFFIX = "oauth2/getToken";
    /**
     * 标准openapi 5 获取accessToken接口地址
     */
    public static final String OPENAPI_5_ACCESS_TOKEN_URL_SUFFIX = "api/login.do";

    /**
     * 标准openapi 5 获取appToken 的接口地址
     */
    public static final String OPENAPI_5_APP_TOKEN_URL_SUFFIX = "api/getAppToken.do";

    /**
     * Tool kinds kept in the tool_type field: type is the stored code and typeName the display
     * name; a new kind added here is found by fromType with no other change.
     */
    public enum ToolType {

        AGENT_PRESET("agent_preset", "Agent框架预置"),
        COSMIC_OPENAPI("cosmic_openapi", "苍穹OpenAPI"),
        COSMIC_ACTION("cosmic_action", "自定义操作"),
        THIRD_OPENAPI("third_openapi","外部OpenAPI");

        private String type;
        private String typeName;

        ToolType(String type, String typeName) {
            this.type = type;
            this.typeName = typeName;
        }

        public String getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * Scans all kinds in declaration order and compares codes case-sensitively; equals is
         * called on the enum's own non-null code, so a null, unknown or differently cased input
         * returns null instead of throwing. Example: "cosmic_action" gives COSMIC_ACTION, while
         * "COSMIC_ACTION" gives null.
         */
        public static ToolType fromType(String type) {
            for (ToolType e : ToolType.values()) {
                if (e.getType().equals(type)) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Display name for a stored code, or null when fromType finds no match, so a caller must
         * handle null before showing the result.
         */
        public static String getName(String type) {
            ToolType toolType = fromType(type);
            if (toolType != null) {
                return toolType.getTypeName();
            }else{
                return null;
            }
        }
    }



    /**
     * MIME strings for request bodies; the two XML entries differ only in the text/ versus
     * application/ prefix, so each must be matched exactly, and no lookup from a string is defined
     * here.
     */
    public enum ContentType {

        X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded"),
        APPLICATION_JSON("application/json"),

        MULTIPART_FORM_DATA("multipart/form-data"),
        TEXT_XML("text/xml"),
        APPLICATION_XML("application/xml");

        private String type;

        public String getType() {
            return type;
        }

        ContentType(String type) {
            this.type = type;
        }

    }

    /**
     * Field names of the API rows, each prefixed api_; they are separate from the unprefixed keys
     * in OpenAPIConstant.
     */
    public static class ApiEntity {
        public static final String OPERATION = "api_operation";
        public static final String DESCRIPTION = "api_description";
        public static final String METHOD = "api_method";
        public static final String LOCATION = "api_location";
        public static final String TEST_STATUS = "api_test_status";
        public static final String ENABLE = "api_enable";
    }

    /**
     * Property keys for one API operation in JSON form; operationId, parameters and requestBody
     * use the OpenAPI keyword spelling, while enable, testStatus, method and location are extra
     * keys kept beside them.
     */
    public static class OpenAPIConstant {
        public static final String ENABLE = "enable";
        public static final String OPERATION = "operationId";
        public static final String TEST_STATUS = "testStatus";
        public static final String DESCRIPTION = "description";
        public static final String METHOD = "method";
        public static final String LOCATION = "location";
        public static final String PARAMETERS = "parameters";
        public static final String REQUEST_BODY = "requestBody";
        public static final String BODY = "body";
        public static final String HEADERS = "headers";

        /**
         * The four parameter locations that the OpenAPI in field allows, with values written in
         * lower case as the specification spells them.
         */
        public enum In {
            COOKIE("cookie"),
            HEADER("header"),
            PATH("path"),
            QUERY("query");

            private String value;

            In(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            /**
             * Returns the lower-case keyword, so string concatenation or String.valueOf on a
             * constant gives, for example, query rather than the enum name QUERY.
             */
            @Override
            public String toString() {
                return String.valueOf(value);
            }
        }
    }

    /**
     * Operation key for page operations; save is the only one defined.
     */
    public static class PageOperation{
        public static final String SAVE = "save";
    }

    /**
     * Keys describing a custom-action tool; paramName and paramValue have the same values as
     * SERVICE_AUTH_PARAM_PARAM_NAME and SERVICE_AUTH_PARAM_PARAM_VALUE, so one entry shape serves
     * both.
     */
    public static class CosmicActionConstant{

        public static final String INPUT_PARAMS = "inputParams";
        public static final String OUTPUT_PARAMS = "outputParams";
        public static final String PARAM_NAME = "paramName";
        public static final String PARAM_VALUE = "paramValue";
        public static final String ACTION = "action";
        public static final String APP_ID = "appId";
        public static final String SERVICE_NAME = "serviceName";
    }

}
