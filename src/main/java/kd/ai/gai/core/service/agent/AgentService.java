/*
 * Converts agent records stored through the platform's business-data services into Agent and
 * AgentSample transfer objects, and writes preset agents received as JSON back into those records.
 * Full detail is built by trans2Agent and list entries by trans2AgentSample. getAgentPage builds
 * on getAgentSamplePage by reloading that page's ids as complete records. Each conversion turns
 * the stored picture into a web URL through assemblyPictureWebUrl, and reading a sample page also
 * uploads and stores preset pictures that still sit under the /kingdee/ path. All methods are
 * static; the only state they touch outside the database is the logger and, in checkAgentVersion,
 * the session cache.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.AiccAgentConfig;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Prompt;
import kd.ai.gai.core.domain.dto.agent.Question;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Tool;
import kd.ai.gai.core.domain.dto.agent.VarParam;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless static helper; every method reads or writes agent records directly through the
 * platform service helpers.
 */
public class AgentService {

    private static final Log log = LogFactory.getLog(AgentService.class);

    /**
     * Upserts each preset agent in the "list" array, matching existing records by number. When the
     * array is missing or empty, nothing is loaded or saved, and an agent with an empty number is
     * skipped with a warning.
     */
    public static void syncPresetAgent(JSONObject dataJo) {
        JSONArray listJa = dataJo.getJSONArray("list");
        log.info("syncPresetAgent listJa:{}", JSONObject.toJSONString(listJa));
        if(listJa != null && listJa.size() > 0){
            List<Agent> agentList = listJa.toJavaList(Agent.class);
            for(Agent agent : agentList){
                String number = agent.getNumber();
                if(StringUtils.isNotEmpty(number)){
                    // The number is the match key, so syncing the same payload again updates the
                    // record found here instead of creating a second one.
                    DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_AGENT.getId(), new QFilter("number", "=", number).toArray());
                    if(agentDo == null){
                        //新增
                        agentDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId());
                        // A new record gets one generated value as both id and masterid. Its
                        // picture is chosen from the agent name only at creation, so later syncs
                        // keep whatever picture is stored.
                        long id = ID.genLongId();
                        agentDo.set("id", id);
                        agentDo.set("masterid", id);
                        String picture = PictureAvatarService.getPictureByAgentName(agent.getAgentName());
                        agentDo.set("picture", picture);
                    }
                    //更新
                    long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                    agentDo.set("number", agent.getNumber());
                    agentDo.set("name", agent.getName());
                    agentDo.set("agentname", agent.getAgentName());
                    agentDo.set("version", agent.getVersion());
                    agentDo.set("enable", agent.getEnable());
                    agentDo.set("prologue", agent.getPrologue());
                    agentDo.set("description", agent.getDescription());
                    agentDo.set("roledesc_tag", agent.getRoleDescTag());
                    // Type and control strategy are fixed to the system and all-organisations
                    // values whatever the payload says, and all three organisation fields point at
                    // the root organisation.
                    agentDo.set("type", AgentTypeEnum.SYSTEM.getId());
                    agentDo.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());

                    agentDo.set("org", rootOrgId);
                    agentDo.set("createorg", rootOrgId);
                    agentDo.set("useorg", rootOrgId);

                    List<Question> questionList = agent.getQuestionList();
                    DynamicObjectCollection questionDoc = agentDo.getDynamicObjectCollection("gai_agent_start");
                    // Clearing first makes the start-question rows mirror the payload exactly; a
                    // null or empty question list leaves the agent with no start questions.
                    // Example: questions "a", "b" become rows with seq 1 and 2.
                    questionDoc.clear();
                    if(CollectionUtils.isNotEmpty(questionList)){
                        int seq = 1;
                        for(Question question : questionList){
                            DynamicObject questionDo = questionDoc.addNew();
                            questionDo.set("question", new LocaleString(question.getValue()));
                            questionDo.set("seq", seq++);
                        }
                        agentDo.set("gai_agent_start", questionDoc);
                    }

                    // The add-new handler for the root organisation runs after the save whether or
                    // not the save returned any saved objects.
                    Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{agentDo});
                    BaseDataServiceHelper.baseDataAddnewHandler(agentDo, rootOrgId);
                    if(saveObjs != null && saveObjs.length > 0){
                        log.info("sync success size: {}", saveObjs.length);
                        // After a successful save, other rows with ftype 'preset' and the same
                        // agent name are disabled and stamped with the current time. Example: rows
                        // 1 and 2 share the name X and row 2 was just saved, so row 1 gets fenable
                        // set to the "no" key. Row 2 keeps the enable value from the payload.
                        int updateCount = DB.update(DBRoute.of("aidb"),
                                "update t_gai_agent set fenable=?,fmodifytime=? where ftype = 'preset' and fid != ? and fagentname=?",
                                new Object[]{EnableEnum.NO.getKeyStr(), KDDateUtils.now(), agentDo.getPkValue(), agentDo.get("agentname")});
                        log.info("updateCount : {}", updateCount);
                    }else{
                        log.info("sync fail.");
                    }
                }else{
                    log.warn("Agent number is empty.");
                }
            }
        }
    }

    /**
     * Loads one agent by primary key and converts it with the shared "gai_agent" configuration as
     * the model fallback. Returns null when no record has that id, because trans2Agent returns
     * null for a null record.
     */
    public static Agent getAgent(long id, boolean needDetail){
        DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), GaiFormIdEnum.GAI_AGENT.getId());
        AiccAgentConfig aiccAgentConfig = AgentServiceService.getAgentService("gai_agent");
        Agent agent = trans2Agent(agentDo, needDetail, aiccAgentConfig);
        return agent;
    }

    /**
     * Builds the full Agent view of one record. Start questions are always filled; repos, tools,
     * prompts and processes only when needDetail is true. A null record gives null.
     */
    public static Agent trans2Agent(DynamicObject agentDo, boolean needDetail, AiccAgentConfig aiccAgentConfig) {
        Agent agent = null;
        if (agentDo != null) {
            agent = new Agent();
            agent.setAgentId((Long)agentDo.getPkValue());
            // Agent id and assistant id carry the same primary key, so callers may read either
            // one.
            agent.setAssistantId((Long)agentDo.getPkValue());
            String picture = agentDo.getString("picture");
            picture = assemblyPictureWebUrl(picture);
            agent.setPicture(picture);
            String bgColor = agentDo.getString("bgcolor");
            // When no background colour is stored, this fixed value is used instead, so the result
            // always has one.
            agent.setBgColor(StringUtils.isNotEmpty(bgColor) ? bgColor : "#EAF6FF");
            agent.setNumber(agentDo.getString("number"));
            agent.setName(agentDo.getString("name"));
            agent.setDescription(agentDo.getString("description"));
            agent.setAgentName(agentDo.getString("agentname"));
            agent.setVersion(agentDo.getString("version"));
            agent.setPrologue(agentDo.getString("prologue"));
            
            agent.setLlm(agentDo.getString("llm"));
            agent.setLlmStyle(agentDo.getString("llmstyle"));
            // Without an agent-level model, llm and style come from the shared config. Otherwise
            // they keep the stored values. Either way llmNumber is the "llm" entry of the
            // looked-up service.
            if(StringUtils.isEmpty(agent.getLlm())){
                agent.setLlm(aiccAgentConfig.getLlm());
                agent.setLlmStyle(aiccAgentConfig.getLlmStyle());
                agent.setLlmNumber((String) AiccService.queryLlmAiccService(aiccAgentConfig.getLlm()).get("llm"));
            }else{
                
                Map<String, Object> service = AiccService.queryLlmAiccService(agentDo.getString("llm"));
                String llm = (String)service.get("llm");
                agent.setLlmNumber(llm);
            }
            
            agent.setRoleMode(agentDo.getString("rolemode"));
            agent.setType(agentDo.getString("type"));
            agent.setRememberCount(agentDo.getInt("remembercount"));
            agent.setRoleDescTag(agentDo.getString("roledesc_tag"));

            // The stored boolean is mapped onto the EnableEnum key strings, the same keys the
            // query filters in this class compare against.
            agent.setEnable(agentDo.getBoolean("enable") ? EnableEnum.YES.getKeyStr() : EnableEnum.NO.getKeyStr());
            agent.setModifierName(agentDo.getDynamicObject("modifier").getString("name"));
            // Formatted with the platform's date-time format, so the caller receives text rather
            // than a Date.
            agent.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(agentDo.getDate("modifytime")));

            DynamicObjectCollection questionDoc = agentDo.getDynamicObjectCollection("gai_agent_start");
            DynamicObjectCollection repoDoc = agentDo.getDynamicObjectCollection("gai_agent_repo");
            DynamicObjectCollection toolDoc = agentDo.getDynamicObjectCollection("gai_agent_tool");
            DynamicObjectCollection promptDoc = agentDo.getDynamicObjectCollection("gai_agent_prompt");
            DynamicObjectCollection processDoc = agentDo.getDynamicObjectCollection("gai_agent_process");

            // These lists are left null when their entry is empty or when needDetail is false, so
            // callers see null rather than an empty list.
            List<Question> questionList = null;
            List<Repo> repoList = null;
            List<Tool> toolList = null;
            List<Tool> toolLists = null;
            List<Prompt> promptList = null;
            List<kd.ai.gai.core.domain.dto.agent.Process> processList = null;
            // Rows whose question cell is null are skipped, so questionList can be empty while not
            // null.
            if(questionDoc != null && !questionDoc.isEmpty()){
                questionList = new ArrayList<>(questionDoc.size());
                for(DynamicObject questionDo : questionDoc){
                    //问题内容为空时，则不展示
                    if(questionDo.get("question") == null){
                        continue;
                    }
                    ILocaleString questionLocaleString = questionDo.getLocaleString("question");
                    Question question = new Question();
                    question.setId(StrUtils.longAsString( (Long)questionDo.getPkValue()));
                    question.setValue(questionLocaleString.getLocaleValue());
                    questionList.add(question);
                }
            }

            // Everything below needs the referenced records, so it runs only on the detail path.
            if(needDetail) {
                if(repoDoc != null && !repoDoc.isEmpty()){
                    repoList = new ArrayList<>(repoDoc.size());
                    for(DynamicObject repoDo : repoDoc){
                        // Entry rows whose repo reference is empty are skipped; name and
                        // description come from the referenced repo record.
                        DynamicObject referRepoDo = repoDo.getDynamicObject("repo");
                        if(referRepoDo == null){
                            continue;
                        }
                        Repo repo = new Repo();
                        repo.setId((Long)referRepoDo.getPkValue());
                        repo.setName(referRepoDo.getString("name"));
                        repo.setDescription(referRepoDo.getString("desc"));
                        repoList.add(repo);
                    }
                }

                if(toolDoc != null && !toolDoc.isEmpty()){
                    toolList = new ArrayList<>(toolDoc.size());
                    toolLists = new ArrayList<>(toolDoc.size());
                    List<Long> toolIdList = new ArrayList<>(toolDoc.size());
                    // Sorting the tool entry rows by seq fixes the order of toolIdArr, which later
                    // decides the order of toolList.
                    toolDoc.sort(new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            return o1.getInt("seq") - o2.getInt("seq");
                        }
                    });
                    for(DynamicObject toolDo : toolDoc){
                        DynamicObject referToolDo = toolDo.getDynamicObject("tool");
                        if(referToolDo == null){
                            continue;
                        }
                        toolIdList.add((Long)referToolDo.getPkValue());
                    }
                    Long[] toolIdArr = toolIdList.stream().toArray(Long[]::new);
                    // Tools are loaded in one batch by id. The entity type is taken from a freshly
                    // created empty tool object.
                    DynamicObject[] toolDoArr = BusinessDataServiceHelper.load(toolIdArr, BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_TOOL.getId()).getDynamicObjectType());
                    if(toolDoArr != null && toolDoArr.length > 0){
                        for(DynamicObject toolDo : toolDoArr) {
                            Tool tool = new Tool();
                            tool.setId((Long) toolDo.getPkValue());
                            tool.setName(toolDo.getString("name"));
                            tool.setDescription(toolDo.getString("description"));
                            tool.setNumber(toolDo.getString("number"));
                            String toolType = toolDo.getString("tool_type");
                            tool.setType(toolType);
                            String configTag = toolDo.getString("config_tag");
                            // Third-party OpenAPI tools expose only their swagger schema. It is
                            // parsed from config_tag and wrapped as {"swaggerSchema": ...}.
                            if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())){
                                if(StringUtils.isNotEmpty(configTag)){
                                    JSONObject configTagJo = JSONObject.parseObject(configTag);
                                    String swaggerSchema = configTagJo.getString("swaggerSchema");
                                    JSONObject swaggerSchemaJo = new JSONObject();
                                    // A missing or empty schema leaves an empty object, so the
                                    // configTag of such a tool always has the swaggerSchema key
                                    // once config_tag is non-empty.
                                    if(StringUtils.isNotEmpty(swaggerSchema)){
                                        swaggerSchemaJo = JSONObject.parseObject(swaggerSchema);
                                    }
                                    JSONObject configJo = new JSONObject();
                                    configJo.put("swaggerSchema", swaggerSchemaJo);
                                    tool.setConfigTag(configJo);
                                }
                            }else if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())){
                                if(StringUtils.isNotEmpty(configTag)) {
                                    JSONObject actionConfig = JSONObject.parseObject(configTag);
                                    JSONObject configJo = new JSONObject();
                                    JSONArray inputs = actionConfig.getJSONArray("inputParams");
                                    JSONArray outputs = actionConfig.getJSONArray("outputParams");
                                    configJo.put("inputParams", inputs);
                                    configJo.put("outputParams", outputs);
                                    configJo.put("action", actionConfig.getString("action"));
                                    configJo.put("appId", actionConfig.getString("appId"));
                                    configJo.put("serviceName", actionConfig.getString("serviceName"));
                                    tool.setConfigTag(configJo);
                                }

                            }
                            // Tools of any other type, or with an empty config_tag, are added
                            // without a configTag.
                            toolLists.add(tool);
                        }
                    }
                    // Rebuilds the list in seq order, whatever order the batch load returned.
                    // Example: sorted ids [7, 3] with loaded tools [3, 7] give toolList [7, 3]. An
                    // id with no loaded tool adds nothing.
                    for(int i = 0; i< toolIdArr.length; i++){
                        for(int j = 0; j<toolLists.size(); j++){
                            Tool tool = toolLists.get(j);
                            if(toolIdArr[i].longValue() == tool.getId()){
                                toolList.add(tool);
                            }
                        }
                    }
                }

                if(promptDoc != null && ! promptDoc.isEmpty()){
                    promptList = new ArrayList<>(promptDoc.size());
                    List<Long> promptIdList = new ArrayList<>(promptDoc.size());
                    for(DynamicObject promptDo : promptDoc){
                        DynamicObject referPromptlDo = promptDo.getDynamicObject("prompt");
                        if(referPromptlDo == null){
                            continue;
                        }
                        promptIdList.add((Long)referPromptlDo.getPkValue());
                    }
                    Long[] promptIdArr = promptIdList.stream().toArray(Long[]::new);
                    // Prompts are batch-loaded like tools but not re-sorted, so promptList follows
                    // the order the load returns.
                    DynamicObject[] promptDoArr = BusinessDataServiceHelper.load(promptIdArr, BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROMPT.getId()).getDynamicObjectType());
                    if(promptDoArr != null && promptDoArr.length > 0){
                        for(DynamicObject promptDo : promptDoArr){
                            Prompt prompt = new Prompt();
                            prompt.setId((Long)promptDo.getPkValue());
                            prompt.setName(promptDo.getString("name"));
                            prompt.setDescription(promptDo.getString("desc"));
                            DynamicObjectCollection varConfigDoc = promptDo.getDynamicObjectCollection("var_configs");
                            // Each variable row becomes a VarParam with key, display name and
                            // type. Without a var_configs collection, varParams stays unset on
                            // that prompt.
                            if(varConfigDoc != null){
                                List<VarParam> varParams = new ArrayList<>(varConfigDoc.size());
                                for(DynamicObject varParamDo : varConfigDoc){
                                    VarParam varParam = new VarParam();
                                    varParam.setKey(varParamDo.getString("var"));
                                    varParam.setName(varParamDo.getString("var_name"));
                                    varParam.setType(varParamDo.getString("var_type"));
                                    varParams.add(varParam);
                                }
                                prompt.setVarParams(varParams);
                            }
                            promptList.add(prompt);
                        }
                    }
                }

                if(processDoc != null && !processDoc.isEmpty()){
                    processList = new ArrayList<>(processDoc.size());
                    for(DynamicObject processDo : processDoc){
                        // Entry rows with an empty process reference are skipped.
                        DynamicObject referProcesslDo = processDo.getDynamicObject("process");
                        if(referProcesslDo == null){
                            continue;
                        }
                        kd.ai.gai.core.domain.dto.agent.Process process = new kd.ai.gai.core.domain.dto.agent.Process();
                        process.setId((Long)referProcesslDo.getPkValue());
                        process.setName(referProcesslDo.getString("name"));
                        // The process description is read from the referenced record's servicedesc
                        // field.
                        process.setDescription(referProcesslDo.getString("servicedesc"));
                        processList.add(process);
                    }
                }
            }
            agent.setQuestionList(questionList);
            agent.setRepoList(repoList);
            agent.setToolList(toolList);
            agent.setPromptList(promptList);
            agent.setProcessList(processList);
        }
        return agent;
    }

    /**
     * 查询助理
     */
    public static Map<String, AgentSample> getAgentMap(List<Long> agentIdList) {
        if(CollectionUtils.isNotEmpty(agentIdList)){
            // Duplicate ids are removed before the query; the result map is keyed by primary key,
            // so each agent appears once.
            agentIdList = agentIdList.stream().distinct().collect(Collectors.toList());
        }
        // When nothing is loaded, this empty map is returned.
        Map<String, AgentSample> map = new HashMap<String, AgentSample>(10);
        // Only the listed fields are loaded; fields outside this list are not read in the loop
        // below.
        DynamicObject[] doArr =  BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(), "id,name,number,description,picture,bgcolor,prologue,type,modifytime",
                new QFilter("id", "in", agentIdList).toArray());
        if(doArr != null && doArr.length > 0){
            List<AgentSample> agentSampleList = new ArrayList<AgentSample>(doArr.length);
            for(DynamicObject agentDo : doArr){
                AgentSample agentSample = new AgentSample();
                agentSample.setAssistantId(StrUtils.longAsString(((Long) agentDo.getPkValue())));
                agentSample.setNumber(agentDo.getString("number"));
                agentSample.setName(agentDo.getString("name"));
                agentSample.setDescription(agentDo.getString("description"));
                agentSample.setPrologue(agentDo.getString("prologue"));
                agentSample.setType(agentDo.getString("type"));
                agentSample.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(agentDo.getDate("modifytime")));
                String picture = agentDo.getString("picture");
                picture = assemblyPictureWebUrl(picture);
                agentSample.setPicture(picture);
                agentSampleList.add(agentSample);
            }
            // Keys are the string form of each primary key, so they are unique among the loaded
            // records.
            map = agentSampleList.stream().collect(Collectors.toMap(AgentSample::getAssistantId, obj -> obj));
        }
        return map;
    }

    /**
     * Turns a stored picture value into a URL the client can load, tagged with the current
     * account. A null picture is returned as null.
     */
    public static @Nullable String assemblyPictureWebUrl(String picture) {
        if(StringUtils.isNotEmpty(picture)){
            // The shared default avatar path is served under the domain context URL rather than
            // through the image service.
            if(StringUtils.equalsIgnoreCase(picture, "/kingdee/gai/images/pc/agent/avatar/common_agent.png")) {
                picture = PictureAvatarService.getDomainContextUrl() + "/kingdee/gai/images/pc/agent/avatar/common_agent.png";
            }else if(!picture.startsWith("http")) {
                picture = UrlService.getImageFullUrl(picture);
            }
        }
        if(picture != null && !picture.contains("kdcdc")){
            RequestContext rc = RequestContext.get();
            picture = String.format("%s%s%s", picture, "?kdcdc=", rc.getAccountId());
        }
        return picture;
    }

    /**
     * 查询助理
     * */
    public static List<AgentSample> getAgentListByIdList(List<Long> agentIdList, String appNumber, boolean forceShowAllAgent){
        List<AgentSample> agentSampleList = new ArrayList<AgentSample>(10);
        // A null or empty id list returns an empty list without querying.
        if(CollectionUtils.isNotEmpty(agentIdList)){
            String selectFields = "id,name,number,description,picture,bgcolor,prologue,type,modifytime,gai_agent_start.id,gai_agent_start.question";
            QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr()).and("id", "in", agentIdList);
            if(!forceShowAllAgent) {
                if(StringUtils.isNotEmpty(appNumber)){
                    DynamicObject app = QueryServiceHelper.queryOne(GaiFormIdEnum.BOS_DEVPORTAL_BIZAPP.getId(), "id", new QFilter[]{new QFilter("number", "=", appNumber)});
                    if(app != null){
                        String appId = app.getString("id");
                        // Example: when the app number resolves to app id 42, agents whose app
                        // reference is 42 or null pass the filter, and agents bound to other apps
                        // are excluded.
                        QFilter appFilter = new QFilter("app.fbasedataid", "=", appId).or("app.fbasedataid", "is null", null);
                        filter.and(appFilter);
                    }else{
                        QFilter appFilter = new QFilter("app.fbasedataid", "is null", null);
                        filter.and(appFilter);
                    }
                }else{
                    QFilter appFilter = new QFilter("app.fbasedataid", "is null", null);
                    filter.and(appFilter);
                }
            }
            // The field list includes the start-question entry, so trans2AgentSample can fill the
            // questions from this load.
            DynamicObject[] agentDoArr =  BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(), selectFields, filter.toArray());
            if(agentDoArr != null && agentDoArr.length > 0){
                for(DynamicObject agentDo : agentDoArr){
                    AgentSample agentSample = trans2AgentSample(agentDo);
                    agentSampleList.add(agentSample);
                }
            }
        }
        return agentSampleList;
    }

    /**
     * 查询助理
     * */
    public static PageResult<AgentSample> getAgentSamplePage(PageQuery pageQuery){
        String searchKey = pageQuery.getSearchKey();
        // A null page size becomes -1. It is passed to the load unchanged and the trimming step
        // below is skipped.
        int pageSize = pageQuery.getPageSize() != null ? pageQuery.getPageSize() : -1;
        Long lastAssistantId = pageQuery.getLasId();
        List<Long> idList = pageQuery.getIdList();
        PageResult<AgentSample> pageResult = new PageResult<>();

        QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        if(CollectionUtils.isNotEmpty(idList)){
            qFilter.and("id", "in", idList);
        }
        if(StringUtils.isNotEmpty(searchKey)){
            qFilter.and("name", "like", "%" + searchKey + "%");
        }
        // Cursor paging by modify time and id: the next page holds only agents that sort after
        // the agent whose id the caller last received. The sort below is modify time descending,
        // then id descending.
        if(lastAssistantId != null && lastAssistantId > 0){
            // The cursor row is reloaded to read its modify time. Example: the last id 500
            // modified at T lets through rows with modify time before T, or at T with id below
            // 500.
            DynamicObject lastDo = BusinessDataServiceHelper.loadSingle(lastAssistantId, GaiFormIdEnum.GAI_AGENT.getId());
            Date lastModifyTime = lastDo.getDate("modifytime");
            QFilter sameTimeFilter = new QFilter("modifytime", "=", lastModifyTime).and("id", "<", lastAssistantId);
            qFilter.and(new QFilter("modifytime", "<", lastModifyTime).or(sameTimeFilter));
        }
        // One extra row is requested to find out whether another page exists without a count
        // query. Example: a page size of 10 loads up to 11 rows.
        int loadPageSize = pageSize == -1 ? pageSize : pageSize + 1;
        List<AgentSample> agentSampleList = new ArrayList<>();
        DynamicObject[] agentDoArr =  BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(),
                "id,name,number,description,picture,bgcolor,prologue,type,modifytime,gai_agent_start.id,gai_agent_start.question",
                qFilter.toArray(), String.format("%s desc, id desc", "modifytime"), loadPageSize);
        if(agentDoArr != null && agentDoArr.length > 0){
            for(DynamicObject agentDo : agentDoArr){
                //预置助理图片的判断及持久上传
                checkPictureIfPreset(agentDo);
                AgentSample agentSample = trans2AgentSample(agentDo);
                agentSampleList.add(agentSample);
            }
            // Only the extra row proves there is more data: with 11 rows for a page size of 10,
            // hasMore is set and the eleventh row is dropped.
            if(pageSize != -1 && agentSampleList.size() > pageSize){
                pageResult.setHasMore(true);
                agentSampleList = agentSampleList.subList(0, agentSampleList.size() - 1);
            }
            // When no row matches, setList is not called and hasMore is not set on the result.
            pageResult.setList(agentSampleList);
        }
        return pageResult;
    }

    /**
     * 查询助理
     * */
    public static PageResult<Agent> getAgentPage(PageQuery pageQuery){
        PageResult<Agent> pageResult = new PageResult<>();
        PageResult<AgentSample> agentPageResult = AgentService.getAgentSamplePage(pageQuery);
        pageResult.setHasMore(agentPageResult.getHasMore());
        List<AgentSample> agentSampleList = agentPageResult.getList();
        List<Agent> agentList = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(agentSampleList)){
            // The sample page holds string ids, so they are parsed back to longs to load the
            // complete records.
            List<Long> idList = agentSampleList.stream().map(o -> Long.parseLong(o.getAgentId())).collect(Collectors.toList());
            DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(idList.toArray(), BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId()).getDynamicObjectType());
            if(agentDoArr != null && agentDoArr.length > 0){
                // The shared model configuration is looked up once per page and reused for every
                // agent on it.
                AiccAgentConfig aiccAgentConfig = AgentServiceService.getAgentService("gai_agent");
                for(DynamicObject agentDo : agentDoArr) {
                    Agent agent = trans2Agent(agentDo,true, aiccAgentConfig);
                    agentList.add(agent);
                }
            }
        }
        pageResult.setList(agentList);
        return pageResult;
    }

    /**
     * Uploads a preset picture that still has a /kingdee/ path to the image server and stores the
     * returned value on the agent record.
     */
    public static void checkPictureIfPreset(DynamicObject agentDo){
        // The record is reloaded in full before saving, because the object passed in may hold only
        // some of the fields. The reassignment is local, so the caller's object keeps the picture
        // value it was loaded with.
        agentDo = BusinessDataServiceHelper.loadSingle(agentDo.getPkValue(), GaiFormIdEnum.GAI_AGENT.getId());
        String picture = agentDo.getString("picture");
        String picturePrefix = "/kingdee/";
        // The prefix check ignores case. Once the stored value no longer starts with the prefix,
        // later calls skip the upload and the save.
        if(StringUtils.isNotEmpty(picture) && StringUtils.startsWithIgnoreCase(picture, picturePrefix)){
            picture = PictureAvatarService.uploadPresetPicture2ImageServer(picture);
            agentDo.set("picture", picture);
            SaveServiceHelper.save(new DynamicObject[]{agentDo});
        }
    }

    /**
     * Builds the brief list view of an agent from whichever fields were loaded; returns null for a
     * null record.
     */
    public static AgentSample trans2AgentSample(DynamicObject agentDo) {
        AgentSample agentSample = null;
        if (agentDo != null) {
            agentSample = new AgentSample();
            String id = StrUtils.longAsString((Long) agentDo.getPkValue());
            // Agent id and assistant id are the same primary key in string form.
            agentSample.setAgentId(id);
            agentSample.setAssistantId(id);
            agentSample.setNumber(agentDo.getString("number"));
            agentSample.setName(agentDo.getString("name"));
            agentSample.setDescription(agentDo.getString("description"));
            agentSample.setPrologue(agentDo.getString("prologue"));
            agentSample.setType(agentDo.getString("type"));

            String picture = agentDo.getString("picture");
            picture = assemblyPictureWebUrl(picture);
            agentSample.setPicture(picture);
            agentSample.setBgColor(agentDo.getString("bgcolor"));

            // A missing modify time leaves modifyTime unset instead of failing to format.
            Date modifyTimeDate = agentDo.getDate("modifytime");
            if(modifyTimeDate != null){
                agentSample.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(modifyTimeDate));
            }

            DynamicObjectCollection questionDoc = agentDo.getDynamicObjectCollection("gai_agent_start");
            List<Question> questionList = null;
            if(questionDoc != null && !questionDoc.isEmpty()){
                questionList = new ArrayList<>();
                for(DynamicObject questionDo : questionDoc){
                    //问题内容为空时，则不展示
                    if(questionDo.get("question") == null){
                        continue;
                    }
                    ILocaleString questionLocaleString = questionDo.getLocaleString("question");
                    Question question = new Question();
                    question.setId(StrUtils.longAsString((Long) questionDo.getPkValue()));
                    question.setValue(questionLocaleString.getLocaleValue());
                    questionList.add(question);
                }
            }
            agentSample.setQuestionList(questionList);
        }
        return agentSample;
    }

    /**
     * 检测是否需要更新助理
     */
    public static  void checkAgentVersion(String chatSessionId){
        if(StringUtils.isNotEmpty(chatSessionId)) {
            // The flag is scoped per session. Example: session "s1" uses the cache key
            // "checkedAgentVersion_s1".
            String cacheKey = String.format("%s_%s", "checkedAgentVersion", chatSessionId);
            //一次会话内，只需要校验一次
            String checkedValue = SessionCache.get().get(cacheKey);
            if (checkedValue != null && Boolean.parseBoolean(checkedValue)) {
                return;
            }
            // The flag is stored before the message is sent, so a failed send is not retried
            // within the same session.
            SessionCache.get().put(cacheKey, Boolean.TRUE.toString());
        }
        //发送socket，检测是否需要同步助理信息
        String requestId = UUID.randomUUID().toString();
        // Each request carries a new random request id and an empty JSON body.
        WsRequestParams wsRequestParams = new WsRequestParams("request.agent.list.all", requestId, new JSONObject());
        AgentServicesWebSocketService.agentServicesWebSocketService.sendMsg(wsRequestParams);
    }

}
