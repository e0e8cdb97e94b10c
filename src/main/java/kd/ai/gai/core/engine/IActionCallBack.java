/*
 * Callback handler for T; HandlerFactory.callback invokes it.
 */
package kd.ai.gai.core.engine;

/**
 * 动作回调
 */
public interface IActionCallBack<T extends ActionCallbackMessage> {

    void callback(T actionCallbackMessage);

}
