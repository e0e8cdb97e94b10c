package kd.ai.gai.core.engine.sys.action;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.OpenAppParam;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;

/**
 * @description: 打开应用
 */
public class OpenWorkFlow implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        String entityNumber = map.get("entityNumber");
        String caption = map.get("title");
        String appNumber = map.get("appNumber");
        GaiExceptionUtil.checkCondition(StringUtils.isNotBlank(entityNumber), GaiErrorCode.OPEN_FLOW_NO_INPUT);
        GaiExceptionUtil.checkCondition(StringUtils.isNotBlank(caption), GaiErrorCode.OPEN_FLOW_NO_INPUT);
        GaiExceptionUtil.checkCondition(StringUtils.isNotBlank(appNumber), GaiErrorCode.OPEN_FLOW_NO_INPUT);
        String mainFormId = "pc_main_console";
        String method = "recommend";
        StringBuilder builder = new StringBuilder();
        builder.append("bizAction://currentPage?");
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("fromId", mainFormId);

        queryMap.put("title", caption);

        queryMap.put("method", method);
        queryMap.put("gaiAction", "openWorkFlow");

        OpenAppParam openAppParam = new OpenAppParam(caption, appNumber, entityNumber);
        queryMap.put("gaiParams", JSON.toJSONString(openAppParam));

        // GaiUtils.buildUrlQueryString turns the map into the query part; because the map is a
        // HashMap, the parameter order is not fixed.
        builder.append(GaiUtils.buildUrlQueryString(queryMap));

        return Collections.singletonMap("openWorkFlowUrl", builder.toString());
    }

}
