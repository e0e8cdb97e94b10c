/*
 * Defines a GPT action whose request and response types differ.
 */
package kd.ai.gai.core.service.operate;

import kd.bos.form.gpt.IGPTAction;

public interface GaiOperate<I, O> extends IGPTAction {

    /**
     * 发送请求，适用与输入和输出类型不通的发送
     */
    O invokeActionWithType(I input);
}
