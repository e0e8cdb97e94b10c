// Stand-in for a business app's microservice IGPTService: runs the IGPTAction class it is named.
package kd.biz.gpt;

import java.util.Map;

import kd.bos.form.gpt.IGPTAction;

public class IGPTServiceStandIn {

    // args are [actionName, params] for server operations and [pageId, actionName, params] for client ones.
    @SuppressWarnings("unchecked")
    public Map<String, String> invokeGptAction(String className, String methodName, Object[] args) throws Exception {
        IGPTAction action = (IGPTAction) Class.forName(className).getDeclaredConstructor().newInstance();
        int n = args.length;
        return action.invokeAction((String) args[n - 2], (Map<String, String>) args[n - 1]);
    }
}
