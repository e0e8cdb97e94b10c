// Stand-in for the host platform: an action a business app runs for the assistant.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String actionName, Map<String, String> params);
}
