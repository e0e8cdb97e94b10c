package kd.ai.gai.core.engine;

/**
 * Implementations need a no-arg constructor, because HandlerFactory instantiates one for each
 * message.
 */
public interface IMessageHandler<T extends Message> {

    /**
     * 处理信息
     *
     * @param message 消息对象
     */
    Result process(Context ctx, T message);

}
