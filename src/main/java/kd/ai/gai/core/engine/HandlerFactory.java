/*
 * Resolves engine messages to handler classes through two static registries filled at class load.
 * One maps Message types to IMessageHandler implementations; the other maps ActionCallbackMessage
 * types to IActionCallBack implementations. runHandler and callback look up the message's exact
 * runtime class, create a new handler through its no-argument constructor, and pass the message
 * on, so no handler instance is reused across messages. Registrations can be added, replaced or
 * removed at run time and affect all later lookups.
 */
package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.handler.APILLMHandler;
import kd.ai.gai.core.engine.handler.AgentChatHandler;
import kd.ai.gai.core.engine.handler.ChatHandler;
import kd.ai.gai.core.engine.handler.ConfirmHandler;
import kd.ai.gai.core.engine.handler.EndFlowHandler;
import kd.ai.gai.core.engine.handler.FlowErrorHandler;
import kd.ai.gai.core.engine.handler.FlowNextHandler;
import kd.ai.gai.core.engine.handler.JavaActionHandler;
import kd.ai.gai.core.engine.handler.LLMActionHandler;
import kd.ai.gai.core.engine.handler.LLMHandler;
import kd.ai.gai.core.engine.handler.MessageHandler;
import kd.ai.gai.core.engine.handler.MessageSplitHandler;
import kd.ai.gai.core.engine.handler.MserviceLLMHandler;
import kd.ai.gai.core.engine.handler.PromptTestHandler;
import kd.ai.gai.core.engine.handler.StartFlowHandler;
import kd.ai.gai.core.engine.handler.StopStreamHandler;
import kd.ai.gai.core.engine.handler.UndoHandler;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.AgentChatMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ConfirmCallbackMessage;
import kd.ai.gai.core.engine.message.ConfirmMessage;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.FlowNextMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.UndoCallbackMessage;
import kd.ai.gai.core.engine.message.UndoMessage;
import kd.ai.gai.core.engine.message.llmcallback.APICallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 引擎执行工厂
 *
 * 1. 注册表
 * 2. 运行表
 */
public class HandlerFactory {

    private HandlerFactory() {

    }

    private static final Log log = LogFactory.getLog(HandlerFactory.class);

    /**
     * Keyed by concrete message class; a subclass of a registered message type gets no handler
     * unless registered itself.
     */
    private static final Map<Class<? extends Message>, Class<? extends IMessageHandler<? extends Message>>>
            messageHandlerTypeMap;

    /**
     * Several handler classes, such as ChatHandler and LLMHandler, appear both here and in the
     * message map, so they implement both IMessageHandler and IActionCallBack.
     */
    private static final Map<Class<? extends ActionCallbackMessage>, Class<? extends IActionCallBack<?
            extends
            ActionCallbackMessage>>>
            messageCallbackTypeMap;

    static {

        // Fourteen message types are registered by default; put replaces any earlier mapping for
        // the same key, so each type has at most one handler.
        messageHandlerTypeMap = new HashMap<>();
        messageHandlerTypeMap.put(ChatMessage.class, ChatHandler.class);
        messageHandlerTypeMap.put(ConfirmMessage.class, ConfirmHandler.class);
        messageHandlerTypeMap.put(EndFlowMessage.class, EndFlowHandler.class);
        messageHandlerTypeMap.put(FlowNextMessage.class, FlowNextHandler.class);
        messageHandlerTypeMap.put(JavaActionMessage.class, JavaActionHandler.class);
        messageHandlerTypeMap.put(LLMActionMessage.class, LLMActionHandler.class);
        messageHandlerTypeMap.put(LLMMessage.class, LLMHandler.class);
        messageHandlerTypeMap.put(StartFlowMessage.class, StartFlowHandler.class);
        messageHandlerTypeMap.put(UndoMessage.class, UndoHandler.class);
        messageHandlerTypeMap.put(FlowErrorMessage.class, FlowErrorHandler.class);
        messageHandlerTypeMap.put(StopStreamMessage.class, StopStreamHandler.class);
        messageHandlerTypeMap.put(MsgNodeMessage.class, MessageHandler.class);
        messageHandlerTypeMap.put(APILLMMessage.class, APILLMHandler.class);
        messageHandlerTypeMap.put(AgentChatMessage.class, AgentChatHandler.class);

        // Ten callback types; MessageSplitHandler, MserviceLLMHandler and PromptTestHandler have
        // no entry in the message map by default.
        messageCallbackTypeMap = new HashMap<>();
        messageCallbackTypeMap.put(LLMSplitMessage.class, MessageSplitHandler.class);
        messageCallbackTypeMap.put(LLMRawMessage.class, LLMHandler.class);
        messageCallbackTypeMap.put(ChatCallbackMessage.class, ChatHandler.class);
        messageCallbackTypeMap.put(ConfirmCallbackMessage.class, ConfirmHandler.class);
        messageCallbackTypeMap.put(ForwardMessage.class, JavaActionHandler.class);
        messageCallbackTypeMap.put(LLMActionCallbackMessage.class, LLMActionHandler.class);
        messageCallbackTypeMap.put(MserviceLLMCallbackMessage.class, MserviceLLMHandler.class);
        messageCallbackTypeMap.put(UndoCallbackMessage.class, UndoHandler.class);
        messageCallbackTypeMap.put(PromptTestCallbackMessage.class, PromptTestHandler.class);
        messageCallbackTypeMap.put(APICallbackMessage.class, APILLMHandler.class);

    }

    /**
     * Adds or overrides a mapping for later lookups; whether the class can be constructed with no
     * arguments is checked only at lookup time, not here.
     */
    public static <T extends IMessageHandler<? extends Message>> void registerHandler(
            Class<? extends Message> messageType, Class<T> handlerType) {
        messageHandlerTypeMap.put(messageType, handlerType);
    }

    public static <T extends IActionCallBack<? extends ActionCallbackMessage>> void registerCallbackHandler(
            Class<? extends ActionCallbackMessage> messageType, Class<T> callbackType) {
        messageCallbackTypeMap.put(messageType, callbackType);
    }

    public static <T extends IMessageHandler<? extends Message>> T getHandler(Class<? extends Message> messageType) {
        // The unchecked cast trusts the caller's T; a mismatch shows up as a ClassCastException at
        // the call site rather than here.
        Class<T> handlerType = (Class<T>) messageHandlerTypeMap.get(messageType);
        if (handlerType == null) {
            throw new KDBizException(Errors.handlerNotExistedError(messageType.getName()));
        }
        try {
            // Creates a new instance per call; failures, including exceptions thrown by the
            // constructor, are logged and rethrown as KDBizException with the original message.
            return handlerType.newInstance();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(Errors.instanceHandlerError(e.getMessage()));
        }

    }

    public static <T extends IActionCallBack<? extends ActionCallbackMessage>> T getHandlerCallback(
            Class<? extends ActionCallbackMessage> messageType) {
        // Same lookup and instantiation as getHandler, but against the callback registry.
        Class<T> handlerType = (Class<T>) messageCallbackTypeMap.get(messageType);
        if (handlerType == null) {
            throw new KDBizException(Errors.handlerNotExistedError(messageType.getName()));
        }
        try {
            return handlerType.newInstance();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(Errors.instanceHandlerError(e.getMessage()));
        }
    }

    public static <T extends Message> Result runHandler(Context context, T message) {
        // Dispatch uses message.getClass(), so a ChatMessage goes to a new ChatHandler and its
        // Result is returned unchanged.
        IMessageHandler<T> handler = HandlerFactory.getHandler(message.getClass());
        return handler.process(context, message);
    }

    public static <T extends ActionCallbackMessage> void callback(T message) {
        // Callbacks return nothing; the handler instance is discarded once callback returns.
        IActionCallBack<T> handlerCallback = HandlerFactory.getHandlerCallback(message.getClass());
        handlerCallback.callback(message);
    }

    /**
     * Later runHandler calls for this type fail with KDBizException until it is registered again;
     * removing an absent type only logs.
     */
    public static void unRegister(Class<? extends Message> messageType) {
        log.warn("un register handler message: {}", messageType);
        messageHandlerTypeMap.remove(messageType);
    }

    public static void unRegisterCallback(Class<? extends ActionCallbackMessage> messageType) {
        log.warn("un register callback handler message : {}",
                messageType);
        messageCallbackTypeMap.remove(messageType);
    }

}
