/*
 * Runs a configured platform action as an agent tool call. It checks the request, loads the tool
 * and restores the chat session's request context. It then builds a string map of action inputs
 * plus a gaiParams entry and dispatches it through DispatchServiceHelper to the app's IGPTService.
 * The tool's config supplies the action name, service class and app id, while the request supplies
 * the parameter values. A Map reply is returned as a JSON string under output, and any other reply
 * yields an empty output.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.CosmicAction;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class CosmicActionService {

    private static final Log logger = LogFactory.getLog(CosmicActionService.class);

    /**
     * Checks stop at the first missing toolId, unknown tool or missing toolParams, and return
     * BaseResult.fail without dispatching.
     */
    public static BaseResult call(CosmicAction cosmicAction) {
        // 非空字段校验(必填)
        logger.info("执行调用苍穹Action工具接口参数:{}", JSONObject.toJSONString(cosmicAction));
        Long toolId = cosmicAction.getToolId();
        if (toolId == null) {
            return BaseResult.fail("toolId参数错误，不能为空");
        }
        AgentTool tool = AgentToolService.getAgentTool(toolId);
        if (tool == null) {
            return BaseResult.fail("工具不存在");
        }
        // 工具入参，用于封装成调用Action的参数值map
        JSONObject toolParams = cosmicAction.getToolParams();
        if (toolParams == null) {
            return BaseResult.fail("toolParams参数错误，不能为空");
        }
        //获取入参varMap
        String chatSessionId = cosmicAction.getChatSessionId();
        logger.info("chatSessionId:{}", chatSessionId);
        //恢复RequestContext到FlowCacheData中
        if (!StringUtils.isEmpty(chatSessionId)) {
            // Done before dispatch so the session's request context is in place; skipped when no
            // session id is given.
            FlowCacheData.restoreRequestContext(chatSessionId);
        }

        //获取action/appId/服务名
        JSONObject actionConfig = tool.getConfigTag();
        String action = actionConfig.getString("action");

        JSONArray inputParams = toolParams.getJSONArray("inputParams");
        // The action receives a two-element array: the action name, then the variable map.
        Object[] bizParams = new Object[2];
        bizParams[0] = action;
        //Action的入参varMap
        Map<String, String> varMaps;
        if (inputParams == null || inputParams.isEmpty()) {
            varMaps = new HashMap<>(1);
            buildChatSessionIdVar(varMaps, chatSessionId);
            logger.info("build varMaps : {}", JSONObject.toJSONString(varMaps));
            bizParams[1] = varMaps;
        } else {
            varMaps = new HashMap<>(inputParams.size());
            for (int i = 0; i < inputParams.size(); i++) {
                JSONObject param = inputParams.getJSONObject(i);
                String paramName = param.getString("paramName");
                String paramValue = param.getString("paramValue");
                // A repeated paramName keeps its last value.
                varMaps.put(paramName, paramValue);
            }
            // Added after the user parameters, so it overwrites any input named gaiParams.
            buildChatSessionIdVar(varMaps, chatSessionId);
            logger.info("build varMaps : {}", JSONObject.toJSONString(varMaps));
            bizParams[1] = varMaps;
        }
        String className = actionConfig.getString("serviceName");
        String appId = actionConfig.getString("appId");
        // Calls invokeGptAction on the app's IGPTService, passing the configured service class
        // name, the method name invokeAction and the two-element argument array.
        Object ret = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction",
                new Object[]{className, "invokeAction", bizParams});
        if (ret instanceof Map) {
            Map<String, String> data = (Map) ret;
            logger.info("call cosmic action result : {}", ret);
            JSONObject output = new JSONObject();
            output.put("output", JSONObject.toJSONString(data));
            return new BaseResult(output);
        } else {
            logger.error("{} : {} 调用返回类型不是Map<String,String>, 返回值: {} ", appId, className, ret);
            JSONObject output = new JSONObject();
            output.put("output", "");
            return new BaseResult(output);
        }
    }

    /**
     * gaiParams is a JSON string with chatSessionId and, when a cached context exists for the
     * session, its page id and root page id. WriteMapNullValue keeps null entries, so a null
     * session id gives {"chatSessionId":null} instead of {}.
     */
    private static void buildChatSessionIdVar(Map<String, String> varMaps, String chatSessionId) {
        JSONObject gaiParams = new JSONObject();
        gaiParams.put("chatSessionId", chatSessionId);
        if (StringUtils.isEmpty(chatSessionId)) {
            logger.error("chatSessionId is null,can't get PAGE_ID and ROOT_PAGE_ID from context");
        } else {
            Context context = FlowCacheData.getContext(chatSessionId);
            if (context != null) {
                gaiParams.put("PAGE_ID", context.getBizPageId());
                gaiParams.put("ROOT_PAGE_ID", context.getRootPageId());
            }
        }

        varMaps.put("gaiParams", JSONObject.toJSONString(gaiParams,
                SerializerFeature.WriteMapNullValue));
    }
}
