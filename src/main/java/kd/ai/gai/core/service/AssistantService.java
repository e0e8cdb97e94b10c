/*
 * Builds an Assistant DTO from the preset gai_agent record. getDefault maps the record's fields
 * and picks a prompt id, and returns null when the record is absent. getAssistantWithDefault wraps
 * getDefault so that callers always get an object with an id, a name and a picture.
 */
package kd.ai.gai.core.service;

import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用助手：gai_agent 中 id 为 AgentConstants.GENERAL_ASSISTANT_ID 的预置助手。
 * 人设取角色描述（roledesc_tag），对话提示词取提示词分录的第一行。
 */
public class AssistantService {

    private static final String AGENT_FORM_ID = "gai_agent";

    /**
     * The preset general assistant, or null when it is not in gai_agent.
     */
    public static Assistant getDefault() {
        // Loads the record by primary key. A null result means the preset row is absent.
        DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(AgentConstants.GENERAL_ASSISTANT_ID, AGENT_FORM_ID);
        if (agentDo == null) {
            return null;
        }
        Assistant assistant = new Assistant();
        assistant.setId((Long) agentDo.getPkValue());
        assistant.setName(agentDo.getString("name"));
        assistant.setPersona(agentDo.getString("roledesc_tag"));
        assistant.setPicture(agentDo.getString("picture"));
        assistant.setIntroduce(agentDo.getString("description"));
        assistant.setOpeningSpeech(agentDo.getString("prologue"));
        // 0 表示未配置提示词
        long promptId = 0L;
        DynamicObjectCollection promptDoc = agentDo.getDynamicObjectCollection("gai_agent_prompt");
        // Takes the first entry row whose prompt reference is set and skips empty ones. Rows
        // [empty, P1, P2] give P1's id. With no such row, promptId stays 0.
        for (DynamicObject promptRow : promptDoc) {
            DynamicObject prompt = promptRow.getDynamicObject("prompt");
            if (prompt != null) {
                promptId = (Long) prompt.getPkValue();
                break;
            }
        }
        assistant.setPromptId(promptId);
        return assistant;
    }

    /**
     * Never null: the preset general assistant, or a built-in one when there is none. A missing
     * name or picture takes the general assistant's default.
     */
    public static Assistant getAssistantWithDefault() {
        Assistant assistant = getDefault();
        // The fallback gets only the preset id. Its persona, introduction, opening speech and
        // prompt id are left unset.
        if (assistant == null) {
            assistant = new Assistant();
            assistant.setId(AgentConstants.GENERAL_ASSISTANT_ID);
        }
        // isEmpty checks only for null or zero length, so a name made of spaces is kept.
        if (StringUtils.isEmpty(assistant.getName())) {
            // Localized text from the ai-gai-core resources under key AssistantService_0, with the
            // given text as the default.
            assistant.setName(ResManager.loadKDString("通用助手", "AssistantService_0", "ai-gai-core"));
        }
        if (StringUtils.isEmpty(assistant.getPicture())) {
            assistant.setPicture(AgentConstants.GENERAL_AGENT_AVATAR);
        }
        return assistant;
    }
}
