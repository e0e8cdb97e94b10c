/*
 * Stores and reads the ordered skill list in gai_skill, where each row points at an agent or a
 * process through skillid. clearAndSaveList replaces every row with the given list. getList reads
 * the rows sorted by order and fills in display data for each from AgentService or ProcessService,
 * dropping rows whose target can't be found. Agent2Skill4Save builds the saveable form of an
 * agent.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.Question;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.service.agent.AgentService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.jetbrains.annotations.NotNull;

public class SkillService {
    public static final String ID = "id";
    public static final String ORDER = "order";
    public static final String SKILL_ID = "skillid";
    public static final String SKILL_TYPE = "skilltype";
    public static final String SKILL_SERVICE_DES = "skillservicedesc";
    /**
     * Columns read by getSkills; ID becomes the skill's originId, SKILL_ID the target agent or
     * process id.
     */
    private static final String QUERY_4_LIST_FIELDS = String.join(",", ID, SKILL_ID, SKILL_TYPE, SKILL_SERVICE_DES, ORDER);
    public static final String SKILL_FORM_ID = "gai_skill";
    public static final String AGENT_FORM_ID = "gai_agent";
    public static final String PROCESS_FORM_ID = "gai_process";
    private static final Log log = LogFactory.getLog(SkillService.class);

    /**
     * Sets only the fields that clearAndSaveList persists; the name, picture and other display
     * data are filled in again by getSkills on read.
     */
    public static Skill Agent2Skill4Save(Agent agent, int order) {
        Skill skill = new Skill();
        skill.setId(agent.getAgentId() + "");
        skill.setType(Skill.Type.AGENT);
        skill.setOrder(order);
        skill.setServiceDes(agent.getDescription());
        return skill;
    }

    /**
     * All existing rows (every id above 0) are deleted before the new list is saved, so the list
     * passed in becomes the whole table. An empty list leaves gai_skill empty. The stored order
     * comes from each Skill, not from its position in the list.
     */
    public static void clearAndSaveList(List<Skill> skillList) {
        QFilter[] qFilters = {new QFilter(ID, ">", 0L)};
        DeleteServiceHelper.delete(SKILL_FORM_ID, qFilters);
        DynamicObject[] dynamicObjects = new DynamicObject[skillList.size()];
        for (int i = 0; i < skillList.size(); i++) {
            Skill skill = skillList.get(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SKILL_FORM_ID);
            dynamicObject.set(ORDER, skill.getOrder());
            dynamicObject.set(SKILL_SERVICE_DES, skill.getServiceDes());
            dynamicObject.set(SKILL_ID, skill.getId());
            dynamicObject.set(SKILL_TYPE, skill.getType());
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * forceShowAllAgent is passed through to AgentService when agent rows are resolved.
     */
    public static List<Skill> getList(String appId, List<String> blgs, boolean forceShowAllAgent) {
        return getSkills(appId, blgs, forceShowAllAgent);
    }

    public static List<Skill> getList(String appId, List<String> blgs) {
        return getSkills(appId, blgs, false);
    }

    /**
     * Walks the rows in ORDER sequence and makes one lookup per row. Any type other than AGENT is
     * handled as a process. Rows whose agent or process lookup returns nothing are skipped, so the
     * result can be shorter than the table, but the remaining rows keep their relative order.
     */
    @NotNull
    private static List<Skill> getSkills(String appId, List<String> blgs, boolean forceShowAllAgent) {
        QFilter[] qFilters = {new QFilter(ID, ">", 0L)};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SKILL_FORM_ID,
                QUERY_4_LIST_FIELDS,
                qFilters,
                ORDER);
        List<Skill> skills = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Skill skill = new Skill();
            // skillid is saved as a string by clearAndSaveList and read back as a long here.
            long skillId = dynamicObject.getLong(SKILL_ID);
            long originId = dynamicObject.getLong(ID);
            String skillServiceDesc = dynamicObject.getString(SKILL_SERVICE_DES);
            skill.setOriginId(originId);
            skill.setId(skillId + "");

            String skillType = dynamicObject.getString(SKILL_TYPE);
            if (Skill.Type.AGENT.name().equals(skillType)) {
                List<AgentSample> agents = AgentService.getAgentListByIdList(
                        Collections.singletonList(skillId),
                        appId,
                        forceShowAllAgent
                );
                if (agents.isEmpty()) {
                    log.info("这个id：{}没有对应的agent，已经忽略", skillId);
                    continue;
                }
                AgentSample agent = agents.get(0);
                skill.setType(Skill.Type.AGENT);
                skill.setName(agent.getName());
                skill.setNumber(agent.getNumber());
                skill.setPicture(agent.getPicture());
                skill.setBgColor(agent.getBgColor());
                skill.setPrologue(agent.getPrologue());
                // agent的问题列表转换为，推荐问题列表
                List<Question> questions = agent.getQuestionList();
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>();
                // With a null question list the agent's suggested asks are left unset rather than
                // set to an empty list.
                if (questions != null) {
                    for (Question question : questions) {
                        suggestedAskDataList.add(new SuggestedAskData("1", question.getValue()));
                    }
                    skill.setSuggestedAsks(suggestedAskDataList);
                }
            } else {
                skill.setType(Skill.Type.PROCESS);
                // Unlike agents, processes are filtered by blgs as well as appId.
                Skill procsss = ProcessService.getProcessByIdAndOther(
                        skillId,
                        appId,
                        blgs
                );
                if (procsss == null) {
                    log.info("这个id：{}没有对应的process，已经忽略", skillId);
                    continue;
                }
                skill.setName(procsss.getName());
                skill.setNumber(procsss.getNumber());
                skill.setSuggestedAsks(procsss.getSuggestedAsks());
                skill.setPrologue(procsss.getPrologue());

            }
            // The service description and the order always come from the gai_skill row, not from
            // the agent or process.
            skill.setServiceDes(skillServiceDesc);
            skill.setOrder(dynamicObject.getInt(ORDER));
            skills.add(skill);
        }
        return skills;
    }
}
