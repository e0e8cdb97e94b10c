/*
 * Maps each AuthType to a handler class in a static table and creates a new handler by reflection
 * on every lookup. runHandler does the lookup and the call in one step. Both an unmapped type and
 * a failed instantiation raise KDBizException with code gai.tool.000001.
 */
package kd.ai.gai.core.agent.tool.hander;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按鉴权类型创建OpenAPI接口处理器
 */
public class OpenAPIAuthHandlerFactory {

    private final static Log logger = LogFactory.getLog(OpenAPIAuthHandlerFactory.class);

    /**
     * The table is filled once in the static block below with four entries and is only read
     * afterward.
     */
    private static final Map<AuthType, Class<? extends IOpenAPIHandler>> openAPIHandlerTypeMap = new HashMap<>();

    static {
        openAPIHandlerTypeMap.put(AuthType.OAUTH, OAuthHandler.class);
        openAPIHandlerTypeMap.put(AuthType.SERVICE, ApiKeyHandler.class);
        openAPIHandlerTypeMap.put(AuthType.NO_AUTH, NoAuthHandler.class);
        openAPIHandlerTypeMap.put(AuthType.COSMIC_ACCESS_TOKEN, CosmicAccessTokenAuthHandler.class);
    }

    public static <T extends IOpenAPIHandler> T getHandler(AuthType authType) {
        // The cast is unchecked; a T at the call site that does not match the mapped class fails
        // there with ClassCastException.
        Class<T> handlerType = (Class<T>) openAPIHandlerTypeMap.get(authType);
        if (handlerType == null) {
            // A null authType finds no entry and is reported as null in the message.
            throw new KDBizException(new ErrorCode("gai.tool.000001", String.format("实例化工具鉴权类型handler失败：%s %s", authType == null ? null : authType.getType(), "gai.tool.000001")));
        }

        T handler;
        try {
            // newInstance needs a public no-argument constructor; a new instance per call means
            // handlers share no per-call state.
            handler = handlerType.newInstance();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(new ErrorCode("gai.tool.000001", String.format("实例化工具鉴权类型handler失败：%s %s", authType.getType(), "gai.tool.000001")));
        }
        return handler;
    }

    public static Object runHandler(AuthType authType, APIParam params) {
        IOpenAPIHandler handler = getHandler(authType);
        // The handler's BaseResult is returned typed as Object.
        return handler.call(params);
    }


}
