/*
 * Collects the ErrorCode values used by the engine, LLM calls, chunk lookup, microservice input,
 * plugins, trust checks and agents. Fixed errors are static constants whose localized message is
 * loaded once, when the class initialises. The factory methods load a message template with
 * ResManager on each call, fill its %s placeholders with String.format, and return a new
 * ErrorCode. The private constructor means the class is used only through its static members.
 */
package kd.ai.gai.core.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class Errors {

    private Errors() {

    }

    /**
     * Unlike most of the constants below, OK and FAKE_OK carry literal English messages that are
     * not loaded through ResManager.
     */
    public static final ErrorCode OK = new ErrorCode("0", "OK");

    public static final ErrorCode FAKE_OK = new ErrorCode("gai.llm.fake.ok", "fake OK");


    /**
     * A static final initialiser runs once, so this message keeps the text that ResManager
     * returned when Errors was first loaded.
     */
    public static final ErrorCode FLOW_NOT_INIT = new ErrorCode("gai.engine.000001", ResManager.loadKDString("流程未初始化", "gai.engine.000001", "ai-gai-core"));

    /**
     * With the template as shown, title "Flow" and id 12 produce "数据Flow[id=12]不存在"; the int is
     * formatted as decimal text through %s.
     */
    public static ErrorCode idNotExisted(String title, int id) {
        String msg = ResManager.loadKDString("数据%s[id=%s]不存在", "gai.engine.000002", "ai-gai-core");
        String format = String.format(msg, title, id);
        return new ErrorCode("gai.engine.000002", format);
    }

    public static ErrorCode notSupportActionType(String type) {
        String msg = ResManager.loadKDString("不支持的Action 类型：%s", "gai.engine.000003", "ai-gai-core");
        return new ErrorCode("gai.engine.000003", String.format(msg, type));
    }

    /**
     * msg is passed as a format argument, not as the format, so a % sign inside it prints
     * literally and cannot break String.format.
     */
    public static ErrorCode actionJsonDataError(String msg) {
        String s = ResManager.loadKDString("Action JSON 数据错误：%s", "gai.engine.000004", "ai-gai-core");
        return new ErrorCode("gai.engine.000004", String.format(s, msg));
    }

    public static ErrorCode instanceHandlerError(String msg) {
        String s = ResManager.loadKDString("实例化handler失败：%s", "gai.engine.000005", "ai-gai-core");
        return new ErrorCode("gai.engine.000005", String.format(s, msg));
    }

    public static ErrorCode handlerNotExistedError(String msg) {
        String s = ResManager.loadKDString("Handler类型不存在：%s", "gai.engine.000006", "ai-gai-core");
        return new ErrorCode("gai.engine.000006", String.format(s, msg));
    }

    public static ErrorCode flowNotExistedError(String msg) {
        String s = ResManager.loadKDString("流程不存在 id：%s", "gai.engine.000007", "ai-gai-core");
        return new ErrorCode("gai.engine.000007", String.format(s, msg));
    }

    /**
     * The 100007 code keeps flow-instance errors apart from the 000007 "flow not existed" code,
     * while both share the same template shape.
     */
    public static ErrorCode flowInstanceNotExistedError(String msg) {
        String s = ResManager.loadKDString("流程实例不存在 id：%s", "gai.engine.100007", "ai-gai-core");
        return new ErrorCode("gai.engine.100007", String.format(s, msg));
    }
    public static ErrorCode flowNotDataError(String msg) {
        String s = ResManager.loadKDString("任务没有编排数据 id：%s", "gai.engine.000008", "ai-gai-core");
        return new ErrorCode("gai.engine.000008", String.format(s, msg));
    }

    public static ErrorCode operationNotExistedError(String msg) {
        String s = ResManager.loadKDString("操作数据不存在 id：%s", "gai.engine.000009", "ai-gai-core");
        return new ErrorCode("gai.engine.000009", String.format(s, msg));
    }

    public static ErrorCode promptNotExistedError(String msg) {
        String s = ResManager.loadKDString("GPT提示数据不存在 id：%s", "gai.engine.000010", "ai-gai-core");
        return new ErrorCode("gai.engine.000010", String.format(s, msg));
    }

    /**
     * String.format ignores unused arguments, so a localized template that drops %s still works,
     * but one with two %s and a single argument throws MissingFormatArgumentException.
     */
    public static ErrorCode getFlowContextIsNull(String msg) {
        String s = ResManager.loadKDString("Context不存在,err：%s", "gai.engine.000011", "ai-gai-core");
        return new ErrorCode("gai.engine.000011", String.format(s, msg));
    }

    /**
     * The template has no placeholder, so it is used directly without String.format.
     */
    public static ErrorCode noUserInputError() {
        String s = ResManager.loadKDString("用户输入(user_input)没有值.", "gai.engine.000012", "ai-gai-core");
        return new ErrorCode("gai.engine.000012", s);
    }

    public static ErrorCode internalError(String msg) {
        String s = ResManager.loadKDString("系统错误：%s", "gai.engine.000013", "ai-gai-core");
        return new ErrorCode("gai.engine.000013", String.format(s, msg));
    }

    public static final ErrorCode APPCACHE_KEY_ISNULL = new ErrorCode("gai.engine.000014", ResManager.loadKDString("APP cache 一级缓存key为空", "gai.engine.000014", "ai-gai-core"));

    public static final ErrorCode ASSISTANT_NOT_INIT = new ErrorCode("gai.engine.000015", ResManager.loadKDString("助手未初始化", "gai.engine.000015", "ai-gai-core"));

    /**
     * The arguments fill the placeholders in order: pageId "p1" and msg "appId" give "获取页面p1的APP
     * ID出错，原因是appId is null".
     */
    public static ErrorCode getAppIdError(String pageId, String msg) {
        String s = ResManager.loadKDString("获取页面%s的APP ID出错，原因是%s is null", "gai.engine.000016", "ai-gai-core");
        return new ErrorCode("gai.engine.000016", String.format(s, pageId, msg));
    }


    public static final ErrorCode ASSISTANT_NO_FLOW = new ErrorCode("gai.engine.000017", ResManager.loadKDString("助手没有可用技能", "gai.engine.000017", "ai-gai-core"));

    public static final ErrorCode ASSISTANT_NO_PROMPT = new ErrorCode("gai.engine.000018", ResManager.loadKDString("助手没有定义提示", "gai.engine.000018", "ai-gai-core"));

    public static final ErrorCode DECRYPT_PROMPT_ERR = new ErrorCode("gai.engine.000019", ResManager.loadKDString("解密提示出错", "gai.engine.000019", "ai-gai-core"));

    /**
     * Built when a flow node has no downstream node; title names that node inside the brackets.
     */
    public static ErrorCode flowDefineError(String title) {
        String msg = ResManager.loadKDString("流程定义错误,节点[%s]没有下游节点", "gai.engine.000020", "ai-gai-core");
        return new ErrorCode("gai.engine.000020", String.format(msg, title));
    }

    public static ErrorCode runScriptError(String title, String msg) {
        String s = ResManager.loadKDString("执行脚本[%s]出错：%s", "gai.engine.000021", "ai-gai-core");
        return new ErrorCode("gai.engine.000021", String.format(s, title, msg));
    }

    public static ErrorCode conditionConfigError(String title) {
        String msg = ResManager.loadKDString("分支条件%s配置错误", "gai.engine.000022", "ai-gai-core");

        return new ErrorCode("gai.engine.000022", String.format(msg, title));
    }

    public static final ErrorCode FLOW_RUN_TIMEOUT = new ErrorCode("gai.engine.000023", ResManager.loadKDString("流程运行超时", "gai.engine.000023", "ai-gai-core"));

    /**
     * Takes a long task id, which %s renders as plain digits, for example 12345.
     */
    public static ErrorCode flowInstanceNotExisted(long id) {
        String msg = ResManager.loadKDString("任务[%s]实例不存在或者已经结束。", "gai.engine.000024", "ai-gai-core");
        return new ErrorCode("gai.engine.000024", String.format(msg, id));
    }

    /**
     * Used when none of a task's branch conditions match; title fills the brackets.
     */
    public static ErrorCode flowRunError(String title) {
        String msg = ResManager.loadKDString("任务[%s]没有满足条件的分支", "gai.engine.00002", "ai-gai-core");
        return new ErrorCode("gai.engine.000025", String.format(msg, title));
    }

    public static ErrorCode startSkillError(String title) {
        String msg = ResManager.loadKDString("启动技能失败，发生错误[%s]", "gai.engine.000026", "ai-gai-core");
        return new ErrorCode("gai.engine.000026", String.format(msg, title));
    }

    /**
     * LLM and embedding errors share the "gai.llm" prefix with 0030xx numbers, which keeps them
     * apart from engine codes when callers filter by code.
     */
    public static final ErrorCode LLM_ERROR = new ErrorCode("gai.llm.003001", ResManager.loadKDString("LLM 大模型处理错误", "gai.llm.003001", "ai-gai-core"));

    public static final ErrorCode EMBEDDING_ERROR = new ErrorCode("gai.llm.003002", ResManager.loadKDString("Embedding失败", "gai.llm.003002", "ai-gai-core"));

    public static final ErrorCode LLM_TIME_OUT_ERROR = new ErrorCode("gai.llm.003003", ResManager.loadKDString("LLM大模型处理超时", "gai.llm.003003", "ai-gai-core"));

    public static final ErrorCode CHUNK_CHECK_FILE_ERR = new ErrorCode("gai.chunk.003003", ResManager.loadKDString("chunk查询文件失败", "gai.chunk.003003", "ai-gai-core"));

    /**
     * Both microservice constants cover a request that arrives without usable root page or session
     * data.
     */
    public static final ErrorCode MSERVICE_NO_ROOT_PAGE_ID = new ErrorCode("gai.mservie.000001", ResManager.loadKDString("微服务入参RootPageId不能为空", "gai.mservie.000001", "ai-gai-core"));

    public static final ErrorCode MSERVICE_NO_CHAT_SESSION_ID = new ErrorCode("gai.mservie.000002", ResManager.loadKDString("RootPageId没有查询到对应的chatSessionId", "gai.mservie.000002", "ai-gai-core"));

    public static final ErrorCode INPUT_NOT_EMPTY_ERROR = new ErrorCode("gai.plugin.000001", ResManager.loadKDString("插件指令入参不对", "gai.plugin.000001", "ai-gai-core"));


    public static final ErrorCode M_SERVICE_ERROR = new ErrorCode("gai.mservice.003001", ResManager.loadKDString("mservice入参错误", "gai.mservice.003001", "ai-gai-core"));

    public static final ErrorCode ASSISTANT_IS_NONE_ERROR = new ErrorCode("gai.assistant.000001", ResManager.loadKDString("助手没有预置数据", "gai.assistant.000001", "ai-gai-core"));

    /**
     * 检测到敏感词。
     */
    public  static ErrorCode containSensitiveWord(String msg){
        // The caller's text becomes the message unchanged, with no ResManager lookup or
        // formatting, so the caller must supply the full, already localized wording.
        return new ErrorCode("gai.trust.000001",  msg);
    };

    /**
     * Agent errors use the "gai.agent" prefix; this message points the user to the configuration
     * page where the missing settings are entered.
     */
    public static final ErrorCode AGENT_NO_MODEL = new ErrorCode("gai.agent.000001", ResManager.loadKDString("助手未配置服务地址、语言模型或风格，请前往【AI能力中心 -> Agent服务】中配置。", "gai.agent.000001", "ai-gai-core"));

    public static final ErrorCode AGENT_QUERY_ENTITY_NO_REPO = new ErrorCode("gai.agent.000002", ResManager.loadKDString("表单查询助手未配置知识库。", "gai.agent.000002", "ai-gai-core"));

    public static final ErrorCode AGNET_NO_USER_MESSAGE = new ErrorCode("gai.agent.000003", ResManager.loadKDString("未查询到用户消息。", "gai.agent.000003", "ai-gai-core"));





}
