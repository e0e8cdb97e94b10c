/*
 * Reads and updates agent service records on the AICC agent service form, always looking a record
 * up by its number. getAgentService copies one record's server URL, model, model style and version
 * into an AiccAgentConfig, or returns null when no record matches. agentIsAvail builds on it and
 * requires all three connection fields to be non-empty. agentVersionHasChange compares the stored
 * version with a new one and stores the new one when they differ.
 */
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.AiccAgentConfig;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AgentServiceService {
    private static final Log log = LogFactory.getLog(AgentServiceService.class);



    /**
     * Returns false only when a record exists and its version equals newVersion, ignoring case.
     * Otherwise it saves the new version and returns true. For example, stored "1.0" and new "1.1"
     * saves "1.1" and returns true. A missing record also returns true, with nothing saved.
     */
    public static boolean agentVersionHasChange(String number, String newVersion) {
        DynamicObject agentServiceDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.AICC_AGENT_SERVICE.getId(), new QFilter("number", "=", number).toArray());
        if (agentServiceDo != null) {
            String agentVersion = agentServiceDo.getString("agentversion");
            if (StringUtils.equalsIgnoreCase(agentVersion, newVersion)) {
                return false;
            }

            //保存到单据中
            agentServiceDo.set("agentversion", newVersion);
            SaveServiceHelper.save(new DynamicObject[]{agentServiceDo});
        }

        return true;
    }

    /**
     * Returns null when no record has this number. The number in the result is copied from the
     * argument, not read from the record.
     */
    public static AiccAgentConfig getAgentService (String number) {
        AiccAgentConfig aiccAgentConfig = null;
        DynamicObject agentServiceDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.AICC_AGENT_SERVICE.getId(), new QFilter("number", "=", number).toArray());
        if (agentServiceDo != null) {
            aiccAgentConfig = new AiccAgentConfig();
            aiccAgentConfig.setNumber(number);
            aiccAgentConfig.setServerUrl(agentServiceDo.getString("serverurl"));
            aiccAgentConfig.setLlm(agentServiceDo.getString("llm"));
            aiccAgentConfig.setLlmStyle(agentServiceDo.getString("llmstyle"));

            aiccAgentConfig.setAgentVersion(agentServiceDo.getString("agentversion"));
        }
        return aiccAgentConfig;
    }

    /**
     * Returns a boxed Boolean, but never null. A missing record and any empty field both yield
     * false.
     */
    public static Boolean agentIsAvail(String number) {
        AiccAgentConfig aiccAgentConfig = getAgentService(number);
        if (aiccAgentConfig != null && StringUtils.isNotEmpty(aiccAgentConfig.getServerUrl())
                && StringUtils.isNotEmpty(aiccAgentConfig.getLlm())
                && StringUtils.isNotEmpty(aiccAgentConfig.getLlmStyle())) {
            return true;
        }
        return false;
    }
}
