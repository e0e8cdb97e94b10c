// Stand-in for a calling app's microservice (caller/PromptResultService): prints each prompt result it receives.
package kd.biz.caller;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class PromptResultServiceStandIn {

    public void onResult(Map<String, Object> response) {
        System.out.println("[caller] onResult " + JSON.toJSONString(response));
    }
}
