/*
 * Test action that waits two seconds and returns its input map unchanged; an interrupt during the
 * wait is rethrown wrapped in a RuntimeException.
 */
package kd.ai.gai.core.engine.sys.action;

import java.util.Map;

import kd.bos.form.gpt.IGPTAction;

/**
 * @description: 测试用
 */
public class OperationTest implements IGPTAction {
    @Override
    public Map<String, String> invokeAction(String s, Map<String, String> map) {
        try {
            Thread.sleep(2000);
            return map;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
