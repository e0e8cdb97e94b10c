/*
 * Maps each websocket request type string to a handler class and builds a new handler for each
 * request. A static table is filled once when the class loads and is only read afterwards.
 * runHandler reads the type from the request's required params, and getHandler looks it up and
 * instantiates the class through its no-argument constructor. The handler's process result is then
 * returned. An unknown type and a failed instantiation both surface as KDBizException.
 */
package kd.ai.gai.core.service.agent.handler;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.engine.Errors;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AgentHandlerFactory {

    private AgentHandlerFactory() {
    }

    private static final Log log = LogFactory.getLog(AgentHandlerFactory.class);

    /**
     * Keyed by the exact request type string, so the lookup is case-sensitive and a type that
     * differs in any character counts as unregistered.
     */
    private static final Map<String, Class<? extends IWsRequestHandler>> wsRequestHandlerMap = new HashMap<>();

    static {
        wsRequestHandlerMap.put("request.assistant.detail", AssistantDetailHandler.class);
        wsRequestHandlerMap.put("request.session.run.save", SessionRunSaveHandler.class);
        wsRequestHandlerMap.put("request.session.run.step.save", SessionRunStepSaveHandler.class);
        wsRequestHandlerMap.put("request.session.message.save", SessionMessageSaveHandler.class);
        wsRequestHandlerMap.put("request.session.message.list.all", SessionMessageListAllHandler.class);
        wsRequestHandlerMap.put("request.tool.detail", ToolDetailHandler.class);
        wsRequestHandlerMap.put("request.tool.retrieval", ToolRetrievalHandler.class);
        wsRequestHandlerMap.put("request.tool.gpt_prompt", ToolGptPromptHandler.class);
        wsRequestHandlerMap.put("request.tool.gpt_process", ToolGptProcessHandler.class);
        wsRequestHandlerMap.put("request.tool.third_openapi", ToolThirdOpenApiHandler.class);
        wsRequestHandlerMap.put("request.tool.entity.metadata", ToolEntityMetadataiHandler.class);
        wsRequestHandlerMap.put("request.file.metadata.save", FileMetadataSaveHandler.class);
        wsRequestHandlerMap.put("request.file.detail", FileDetailHandler.class);
        wsRequestHandlerMap.put("request.log.step.save", LogStepSaveHandler.class);
        wsRequestHandlerMap.put("request.log.event.save", LogEventSaveHandler.class);
        wsRequestHandlerMap.put("request.monitor.log.save", MonitorLogSaveHandler.class);
        wsRequestHandlerMap.put("request.llm.completion", LlmCompletionHandler.class);
        wsRequestHandlerMap.put("request.tool.cosmic_action", ToolCosmicActionHandler.class);
    }

    /**
     * Each call creates a new instance, so handlers keep no state from one request to the next.
     */
    public static <T extends IWsRequestHandler> T getHandler(String requestType) {
        Class<T> handlerType = (Class<T>) wsRequestHandlerMap.get(requestType);
        if (handlerType == null) {
            throw new KDBizException(Errors.handlerNotExistedError(requestType));
        } else {
            try {
                return handlerType.newInstance();
            } catch (Exception e) {
                // Any reflective failure, such as an inaccessible or throwing constructor, is
                // logged with its stack trace and rethrown as a business exception carrying the
                // original message.
                log.error(e.getMessage(), e);
                throw new KDBizException(Errors.instanceHandlerError(e.getMessage()));
            }
        }
    }

    /**
     * Handlers that call fillRespWsRequestParams rewrite the type in this same params object, so
     * after process returns, the type no longer matches the one read here.
     */
    public static <T extends WsRequestParams> WsRequestParams runHandler(String chatSessionId, WsRequestParams wsRequestParams) {
        String requestType = wsRequestParams.getRequiredParams().getType();
        IWsRequestHandler handler = AgentHandlerFactory.getHandler(requestType);
        return handler.process(chatSessionId, wsRequestParams);
    }
}
