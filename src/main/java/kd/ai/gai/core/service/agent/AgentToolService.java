/*
 * Loads a tool record by id and turns it into an AgentTool whose configTag depends on the tool
 * type. Third-party OpenAPI tools use the llmSchema object of the stored config. Custom action
 * tools use getCustomActionToolConfig, which keeps only the parameter lists, action, appId and
 * serviceName. Other types get no config at all, and a missing record yields null.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AgentToolService {

    private static final Log log = LogFactory.getLog(AgentToolService.class);

    public static AgentTool getAgentTool(long id) {
        AgentTool tool = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "gai_tool");
        if (dynamicObject != null) {
            tool = new AgentTool();
            String toolType = dynamicObject.getString("tool_type");
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                String allConfig = dynamicObject.getString("config_tag");
                JSONObject obj = JSONObject.parseObject(allConfig);
                // configTag takes only the llmSchema part, while config keeps the full stored
                // string.
                JSONObject swaggerConfig = obj.getJSONObject("llmSchema");
                tool.setConfigTag(swaggerConfig);
                tool.setConfig(allConfig);
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                // 自定义工具的描述（inputParams、outputParams、action、appId、serviceName）
                String allConfig = dynamicObject.getString("config_tag");
                JSONObject actionConfig = getCustomActionToolConfig(allConfig);
                log.info("自定义操作描述信息 : {}", JSONObject.toJSONString(actionConfig));
                tool.setConfigTag(actionConfig);
                tool.setConfig(allConfig);
            }
            // The common fields are set for every type, including types that match neither branch
            // above.
            tool.setType(toolType);
            tool.setToolId(dynamicObject.getLong("id"));
            tool.setNumber(dynamicObject.getString("number"));
            tool.setName(dynamicObject.getString("name"));
            tool.setDescription(dynamicObject.getString("description"));
        }

        // Also logs when the record is missing, in which case tool is null.
        log.info("获取工具详情 : {}", JSONObject.toJSONString(tool));
        return tool;
    }

    /**
     * 获取自定义工具配置信息
     */
    private static JSONObject getCustomActionToolConfig(String config) {
        // A null or empty config gives an empty object instead of reaching the parse.
        if (StringUtils.isEmpty(config)) {
            return new JSONObject();
        }
        // 自定义工具的配置信息 （参数信息）
        JSONObject actionConfig = JSONObject.parseObject(config);
        JSONObject data = new JSONObject();
        // Keys that are absent from the stored config end up as null values in the result.
        JSONArray inputs = actionConfig.getJSONArray("inputParams");
        JSONArray outputs = actionConfig.getJSONArray("outputParams");
        data.put("inputParams", inputs);
        data.put("outputParams", outputs);
        data.put("action", actionConfig.getString("action"));
        data.put("appId", actionConfig.getString("appId"));
        data.put("serviceName", actionConfig.getString("serviceName"));
        return data;
    }
}
