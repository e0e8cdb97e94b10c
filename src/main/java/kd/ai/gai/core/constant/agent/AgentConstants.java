/*
 * Gathers the shared keys of the agent feature: a process-wide map of message-watch WebSocket
 * services, field and parameter names, default sizes and ids, and dotted names for request and
 * response messages. Apart from the map, every member is a compile-time constant that javac
 * inlines into callers, so changing a value means recompiling every user. The dotted names form
 * request/response pairs for agent list-all, agent detail, agent start, agent cancel, session run
 * save and file metadata save. The remaining request names have no response counterpart here.
 */
package kd.ai.gai.core.constant.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.service.agent.AgentMsgWatchWebSocketService;

public class AgentConstants {

    /**
     * Static map from a string key to a message-watch WebSocket service, shared by every thread in
     * the JVM. ConcurrentHashMap allows concurrent puts and gets without extra locking, but it
     * throws NullPointerException on a null key or value. Entries stay until some code removes
     * them.
     */
    public static Map<String, AgentMsgWatchWebSocketService> agentMsgWatchWebSocketServiceMap = new ConcurrentHashMap<>();

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String SEQ = "seq";
    public static final String USEORG = "useorg";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String CTRLSTRATEGY = "ctrlstrategy";
    public static final String PICTURE = "picture";
    public static final String DESC = "desc";
    /**
     * DESC and DESCRIPTION are distinct keys, "desc" and "description", and a lookup under one
     * will not find a value stored under the other.
     */
    public static final String DESCRIPTION = "description";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String CREATEORG = "createorg";
    public static final String CREATORID = "creatorid";
    public static final String ORG = "org";
    public static final String MASTERID = "masterid";
    public static final String ISPRESET = "ispreset";
    public static final String LIST = "list";
    public static final String TITLE = "title";
    /**
     * Several keys here are camelCase (skillTitle, taskId, gaiChatSessionId) while others are
     * lowercase, and string keys match case-sensitively, so the exact spelling matters.
     */
    public static final String SKILL_TITLE = "skillTitle";
    public static final String MEMORY_TITLE = "memoryTitle";
    /**
     * Unlike its neighbours, this is a numeric limit of 25, not a field key.
     */
    public static final int TITLE_MAX_LENGTH = 25;
    public static final String TASK_ID = "taskId";
    public static final String RUN_ID = "runId";
    public static final String SKILL_TYPE = "skillType";
    public static final String SKILL_IDS = "skillIds";
    public static final String COLOR = "color";
    public static final String TRACE = "trace";
    public static final String GAI_CHAT_SESSION_ID = "gaiChatSessionId";
    public static final String GAI_SESSION_ID = "gaiSessionId";
    public static final String CALL_BACK_INFO = "callBackInfo";
    public static final String REQUIRED_PARAMS = "requiredParams";
    public static final String SLIDE_ENV = "slideEnv";
    public static final String NEED_PUSH_MSG = "needPushMsg";
    public static final String SERVICE_DESC = "servicedesc";

    //通用助手id
    public static final long GENERAL_ASSISTANT_ID = 10000L;
    public static final String GENERAL_AGENT_AVATAR = "/kingdee/gai/images/pc/agent/avatar/common_agent.png";
    /**
     * Held as a primitive long, so comparing it with a null Long would throw NullPointerException
     * on unboxing.
     */
    public static final long NO_ASSISTANT_ID = 0L;

    //agent基础
    public static final String GAI_AGENT = "gai_agent";
    /**
     * CHAT_SESSION_ID ("chatSessionId") differs from GAI_CHAT_SESSION_ID above and from the
     * lowercase "chatsessionid" in ChatSessionKeyConst, so the three are not interchangeable.
     */
    public static final String CHAT_SESSION_ID = "chatSessionId";
    public static final String SESSION_ID = "sessionId";
    public static final String MESSAGE_ID = "messageId";
    public static final String ASSISTANT_ID = "assistantId";
    public static final String SKILL_ID = "skillId";
    public static final String CONFIG = "config";
    public static final String TOOL_ID = "toolId";
    public static final String FILE_ID = "fileId";
    public static final String LAST_ID = "lastId";
    public static final String PAGE_SIZE = "pageSize";
    public static final int PAGE_SIZE_DEFAULT = 20;
    public static final String SEARCH_KEY = "searchKey";
    public static final String INPUT = "input";

    //form type
    public static final String BOS_LIST = "bos_list";

    // f7单据form type
    public static final String BOS_LIST_F7 = "bos_listf7";

    /**
     * METHOD and DURATION are plain keys, "method" and "duration"; no unit is fixed here for a
     * duration value.
     */
    public static final String METHOD = "method";
    public static final String DURATION = "duration";

    public static final String MSG = "msg";

    public static final String RUN_STATUS = "runStatus";
    public static final String ENTITY_ID_LIST = "entityIdList";

    //会话临时文件
    public static final int MESSAGE_FILE_MAX_SIZE = 1024 * 1024 * 10;
    /**
     * Prefix "tempFile" for session temporary files. The size limit just above works out to 1024 ×
     * 1024 × 10 = 10,485,760, which is 10 MiB if counted in bytes.
     */
    public static final String SESSION_TEMP_FILE_PREFIX = "tempFile";

    //问答机器人属性 - 背景颜色
    public static final String AGENT_DEFAULT_BG_COLOR = "#EAF6FF";

    public static final String REFRESH = "refresh";
    public static final String AGENT_NAME_QUERY_ENTITY = "query_entity";
    public static final String CACHE_KEY_WAIT_TO_SEND_MEDIA_MSG = "waitToSendMediaMsg";
    public static final String CACHE_KEY_CHECKED_AGENT_VERSION = "checkedAgentVersion";

    //常量
    public static final String REQUEST_AGENT_LIST_ALL = "request.agent.list.all";
    public static final String RESPONSE_AGENT_LIST_ALL = "response.agent.list.all";
    public static final String REQUEST_AGENT_DETAIL = "request.agent.detail";
    public static final String RESPONSE_AGENT_DETAIL = "response.agent.detail";
    public static final String REQUEST_AGENT_START = "request.agent.start";
    public static final String RESPONSE_AGENT_START = "response.agent.start";
    public static final String REQUEST_AGENT_CANCEL = "request.agent.cancel";
    public static final String RESPONSE_AGENT_CANCEL = "response.agent.cancel";
    public static final String REQUEST_ASSISTANT_DETAIL = "request.assistant.detail";
    public static final String REQUEST_SESSION_RUN_SAVE = "request.session.run.save";
    public static final String RESPONSE_SESSION_RUN_SAVE = "response.session.run.save";
    public static final String REQUEST_SESSION_RUN_STEP_SAVE = "request.session.run.step.save";
    public static final String REQUEST_SESSION_MESSAGE_SAVE = "request.session.message.save";
    public static final String REQUEST_SESSION_MESSAGE_LIST_ALL = "request.session.message.list.all";
    /**
     * Several tool request names contain an underscore inside a dotted segment (gpt_prompt,
     * gpt_process, third_openapi). The underscore is part of the literal, so these names must be
     * copied exactly.
     */
    public static final String REQUEST_TOOL_RETRIEVAL = "request.tool.retrieval";
    public static final String REQUEST_TOOL_GPT_PROMPT = "request.tool.gpt_prompt";
    public static final String REQUEST_TOOL_GPT_PROCESS = "request.tool.gpt_process";
    public static final String REQUEST_TOOL_THIRD_OPENAPI = "request.tool.third_openapi";
    public static final String REQUEST_TOOL_ENTITY_METADATA = "request.tool.entity.metadata";
    public static final String REQUEST_TOOL_DETAIL = "request.tool.detail";
    public static final String REQUEST_FILE_METADATA_SAVE = "request.file.metadata.save";
    public static final String RESPONSE_FILE_METADATA_SAVE = "response.file.metadata.save";
    public static final String REQUEST_FILE_DETAIL = "request.file.detail";
    public static final String REQUEST_LOG_STEP_SAVE = "request.log.step.save";
    public static final String REQUEST_LOG_EVENT_SAVE = "request.log.event.save";
    public static final String REQUEST_MONITOR_LOG_SAVE = "request.monitor.log.save";
    public static final String REQUEST_LLM_COMPLETION = "request.llm.completion";
    public static final String REQUEST_TOOL_COSMIC_ACTION = "request.tool.cosmic_action";
}
