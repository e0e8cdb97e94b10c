/*
 * Holds the state of one chat conversation: the user, the session ids, the page ids, the
 * assistant, the running environment and the loaded skills. Each static create factory reads the
 * global session id and the user id from the current RequestContext and fills in the remaining
 * fields from its parameters. It then registers the context with FlowCacheData under its
 * chatSessionId before returning it, so later steps can look it up by that id. needCheckLicense
 * uses the environment to decide whether the licence check happens at this point.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.context.RequestContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 上下文
 */
public class Context implements Serializable {
    /**
     * 用户ID
     */
    private long userId;
    /**
     * 全局会话ID。临时存储，若运行在API服务时，该ID可能为空
     */
    private String globalSessionId;
    /**
     * 微服务时，可能传进来自行产生chatSessionId
     * 其它场景根据配置产生chatSessionId
     */
    private String chatSessionId;
    /**
     * 助手页面ID。若运行在API服务或内部任务调度时，该ID可能为空
     */
    private String assistantPageId;
    /**
     * 业务页面ID
     */
    private String bizPageId;

    private String rootPageId;

    /**
     * 当前助手
     */
    private Assistant assistant;
    /**
     * 当前运行环境
     */
    private SLIDEENV slideenv;

    /**
     * 加载的技能
     */
    private List<Skill> skillList;
    /**
     * 当前url加载的业务Skill
     */
    private Skill currentSkill;

    /**
     * Leaves slideenv null, and needCheckLicense then returns true because null differs from each
     * of the three excluded environments.
     */
    public Context(){
    }

    /**
     * Sets only the environment; ids, assistant and skills stay null, and userId stays 0, until
     * the setters fill them.
     */
    public Context(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getAssistantPageId() {
        return assistantPageId;
    }

    public void setAssistantPageId(String assistantPageId) {
        this.assistantPageId = assistantPageId;
    }

    public SLIDEENV getSlideenv() {
        return slideenv;
    }

    public void setSlideenv(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public String getBizPageId() {
        return bizPageId;
    }

    public void setBizPageId(String bizPageId) {
        this.bizPageId = bizPageId;
    }

    public Assistant getAssistant() {
        return assistant;
    }

    public void setAssistant(Assistant assistant) {
        this.assistant = assistant;
    }

    public List<Skill> getSkillList() {
        return skillList;
    }

    public void setSkillList(List<Skill> skillList) {
        this.skillList = skillList;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Skill getCurrentSkill() {
        return currentSkill;
    }

    public void setCurrentSkill(Skill currentSkill) {
        this.currentSkill = currentSkill;
    }

    /**
     * A new random UUID with its hyphens removed becomes the chat session id. The assistant is a
     * fresh Assistant that carries only the given id.
     */
    public static Context create(SLIDEENV slideenv, long assistantId, String rootPageId, String assistantPageId, String bizPageId, List<Skill> processData) {
        Context context = new Context(slideenv);
        // The 36-character UUID text loses its four hyphens, which leaves 32 hex characters, well
        // under the 64-character key limit in EngineCache.
        String chatSessionId = java.util.UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        // A current RequestContext must exist. The global session id and the user id come from the
        // calling request, not from the parameters.
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());

        Assistant assistant = new Assistant();
        assistant.setId(assistantId);
        context.setAssistant(assistant);
        context.setRootPageId(rootPageId);
        context.setAssistantPageId(assistantPageId);
        context.setBizPageId(bizPageId);

        context.setSkillList(processData);

        // Registration comes after every setter, so whatever FlowCacheData stores at this point
        // already holds the complete context.
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * The caller's chatSessionId is used as given, without the empty check that the overload
     * taking an Assistant applies.
     */
    public static Context create(SLIDEENV slideenv, String chatSessionId, String rootPageId, long assistantId, String assistantPageId, String bizPageId, List<Skill> processData) {
        Context context = new Context(slideenv);
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        Assistant assistant = new Assistant();
        assistant.setId(assistantId);
        context.setRootPageId(rootPageId);
        context.setAssistant(assistant);
        context.setAssistantPageId(assistantPageId);
        context.setBizPageId(bizPageId);
        context.setSkillList(processData);
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * Takes a complete Assistant object instead of only an id, and takes the chat session id as
     * its last parameter.
     */
    public static Context create(SLIDEENV slideenv, Assistant assistant, String rootPageId, String assistantPageId, String bizPageId, List<Skill> processData, String chatSessionId) {
        Context context = new Context(slideenv);
        // StringUtils.isEmpty is true for both null and "", so either value leads to a freshly
        // generated 32-character id.
        if (StringUtils.isEmpty(chatSessionId)) {
            String chatSessionIdNew = java.util.UUID.randomUUID().toString().replace("-", "");
            chatSessionId = chatSessionIdNew;
        }
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        context.setAssistant(assistant);
        context.setAssistantPageId(assistantPageId);
        context.setRootPageId(rootPageId);
        context.setBizPageId(bizPageId);

        context.setSkillList(processData);

        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * For the API microservice environment, the assistant is an empty Assistant, and the page ids
     * and skill list remain null.
     */
    public static Context create4API() {
        Context context = new Context(SLIDEENV.API_MSERVICE);
        String chatSessionId = java.util.UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        context.setAssistant(new Assistant());
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }


    /**
     * Returns true for every other environment, including API_MSERVICE and a null environment, so
     * contexts built by create4API are checked here.
     */
    public static boolean needCheckLicense(Context context){
        //PlayGround、Assistant、Agent 环境不在此处做授权验证
        return context.getSlideenv() != SLIDEENV.PLAYGROUND
                && context.getSlideenv() != SLIDEENV.ASSISTANT
                && context.getSlideenv() != SLIDEENV.AGENT;
    }
}
