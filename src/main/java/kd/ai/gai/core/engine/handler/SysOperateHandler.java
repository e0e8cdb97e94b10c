/*
 * Answers every GPT action with an empty, immutable map, whatever operation name or parameters are
 * given.
 */
package kd.ai.gai.core.engine.handler;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;

public class SysOperateHandler implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String operateName, Map<String, String> map) {
        return Collections.emptyMap();
    }
}
