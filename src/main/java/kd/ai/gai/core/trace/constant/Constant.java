/*
 * Holds the string keys and enums used by the trace logging code: form ids, app numbers, custom
 * control parameter names, and nested groups of field names for user, session, trace, step and
 * event data. The enums pair codes with readable labels. CustomControlEventNameEnum.fromKey and
 * StepType.getStepTypeName turn a code back into an entry or a label. All values are static and
 * need no setup before use.
 */
package kd.ai.gai.core.trace.constant;

public class Constant {

    public static final String GAI_LOG_BILL_FORM_ID = "gai_log";

    /**
     * APP_NUMBER and APP_CLOUD_AI hold the same strings as the example values of BaseLog's appId
     * and cloudId.
     */
    public final static String APP_NUMBER = "gai";

    public final static String APP_CLOUD_AI = "ai";

    public static final String GAI_LOG_VIEW_FORM_ID = "gai_log_view";

    public static final String CUSTOM_CONTROL_EVENT_NAME = "eventName";

    public static final String CUSTOM_CONTROL_PAGE_ID = "pageId";

    public static final String ENTITY_NUMBER = "number";

    public static final String ENTITY_NAME = "name";


    /**
     * 用户信息常量
     */
    public static class UserInfo {
        public static final String USER_PICTURE_FIELD = "picturefield";

        public static final String USER_HEADER_AVATAR = "avatar";

        public static final String USER_HEADER_PICTURE = "picture";
    }

    /**
     * 会话信息常量
     */
    public static class Session {
        public static final String CHAT_SESSION_ID = "chatsessionid";

        public static final String SESSION_ID = "sessionid";
    }

    /**
     * 追踪信息常量
     */
    public static class Trace {
        public static final String ID = "id";

        public static final String TRACE_ID = "traceid";

        public static final String TRACE_NUM = "tracenum";

        /**
         * Same value as ENTITY_NUMBER, and BASEDATA_NAME likewise matches ENTITY_NAME, so either
         * constant gives the same field key.
         */
        public static final String BASEDATA_NUMBER = "number";

        public static final String BASEDATA_NAME = "name";

        public static final String BASEDATA_STATUS = "status";

        public static final String BASEDATA_ENABLE = "enable";

        public static final String BASEDATA_USEORG = "useorg";

        public static final String BASEDATA_CREATEORG = "createorg";

        public static final String BASEDATA_CREATEORG_NAME = "createorg_name";

        public static final String ORG = "org";

        public static final String USER_ID = "userid";

        public static final String USER_NAME = "username";

        public static final String CLOUD_ID = "cloudid";

        public static final String APP_ID = "appid";

        public static final String CREATE_TIME = "createtime";

        public static final String MODIFY_TIME = "modifytime";

        public static final String AUDIT_DATE = "auditdate";

        public static final String CREATOR = "creator";

        public static final String MODIFIER = "modifier";

        public static final String AUDITOR = "auditor";

        public static final String ENTRYENTITY = "entryentity";

        /**
         * Evaluates to "entryentity.stepid", a dotted path from the entry collection to the step
         * id field; it is built from Step.STEP_ID, so renaming that also changes this path.
         */
        public static final String ENTRYENTITY_STEP_ID = String.format("%s.%s", ENTRYENTITY, Step.STEP_ID);

        public static final String TRACE_INPUT = "traceinput";

        public static final String TRACE_OUTPUT = "traceoutput";

    }

    /**
     * 步骤信息常量
     */
    public static class Step {
        public static final String ID = "id";

        /**
         * The "step_" prefix keeps this key apart from Trace.TRACE_ID ("traceid"), and CREATE_TIME
         * uses the same prefix.
         */
        public static final String TRACE_ID = "step_traceid";

        public static final String STEP_ID = "stepid";

        public static final String PARENT_STEP_ID = "parentstepid";

        public static final String STEP_TYPE = "steptype";

        public static final String STEP_TYPE_NAME = "steptype_name";

        public static final String STEP_INPUT = "stepinput";

        public static final String STEP_OUTPUT = "stepoutput";

        public static final String STEP_INPUT_TAG = "stepinput_tag";

        public static final String STEP_OUTPUT_TAG = "stepoutput_tag";

        public static final String GPT_PROCESS_ID = "gptprocessid";

        public static final String GPT_PROCESS_NAME = "gptprocessname";

        public static final String GPT_PROCESS_NUMBER = "gptprocessnumber";

        public static final String GPT_PROCESS_NODE_ID = "gptprocessnodeid";

        public static final String GPT_PROCESS_NODE_NAME = "gptprocessnodename";

        public static final String MODEL_NAME = "modelname";

        public static final String TAGS = "tags";

        public static final String METADATA = "metadata";

        public static final String METADATA_TAG = "metadata_tag";

        public static final String TOTAL_TOKEN = "totaltoken";

        public static final String STEP_BEGIN_TIME = "stepbegintime";

        public static final String STEP_FINISH_TIME = "stepfinishtime";

        public static final String LATENCY = "latency";

        public static final String CREATE_TIME = "step_createtime";

        public static final String SUBENTRYENTITY = "subentryentity";

        /**
         * Evaluates to "entryentity.subentryentity.stepid", one level deeper than
         * Trace.ENTRYENTITY_STEP_ID and built from the same STEP_ID.
         */
        public static final String SUBENTRYENTITY_STEP_ID = String.format("%s.%s.%s", Trace.ENTRYENTITY, SUBENTRYENTITY, Step.STEP_ID);

    }

    /**
     * 事件信息常量
     */
    public static class Event {

        /**
         * Every key in this group starts with "event_", which keeps event fields apart from step
         * fields of the same name, such as "stepid" and "tags".
         */
        public static final String STEP_ID = "event_stepid";

        public static final String EVENT_ID = "event_eventid";

        public static final String EVENT_NAME = "event_eventname";

        public static final String STEP_TYPE = "event_steptype";

        public static final String EVENT_INPUT = "event_eventinput";

        public static final String EVENT_OUTPUT = "event_eventoutput";

        public static final String EVENT_INPUT_TAG = "event_eventinput_tag";

        public static final String EVENT_OUTPUT_TAG = "event_eventoutput_tag";

        public static final String GPT_PROCESS_ID = "event_gptprocessid";

        public static final String GPT_PROCESS_NODE_ID = "event_gptprocessnodeid";

        public static final String MODEL_NAME = "event_modelname";

        public static final String TAGS = "event_tags";

        public static final String METADATA = "event_metadata";

        public static final String METADATA_TAG = "event_metadata_tag";

        public static final String TOTAL_TOKEN = "event_totaltoken";

        public static final String EVENT_TIME = "event_eventtime";

        public static final String CREATE_TIME = "event_createtime";
    }

    /**
     * 节点类型枚举
     */
    public enum NodeType {

        /**
         * NodeType has four levels, from SESSION down to EVENT, while LogType below covers only
         * the first three and adds string keys.
         */
        SESSION,

        TRACE,

        STEP,

        EVENT;
    }


    /**
     * 日志类型枚举
     */
    public enum LogType {

        /**
         * Each entry gives a lowercase key through getKey, equal to its own name in lowercase.
         */
        SESSION("session"),

        TRACE("trace"),

        STEP("step");

        private final String key;

        LogType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }


    /**
     * 日志状态枚举
     */
    public enum BillStatus {
        /**
         * status holds the short code (A, B or C) and name holds a readable label; only getStatus
         * gives the code.
         */
        TEMP("A", "暂存"),
        SUBMIT("B", "已提交"),
        AUDIT("C", "已审核");

        private String status;

        private String name;

        BillStatus(String status, String name) {
            this.status = status;
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public String getName() {
            return name;
        }
    }


    /**
     * 自定义控件事件名枚举
     */
    public enum CustomControlEventNameEnum {
        CREATE_NEW_DATA("createNewData"),
        CUSTOM_EVENT("customEvent");

        private final String key;

        CustomControlEventNameEnum(String key) {
            this.key = key;
        }

        /**
         * Returns null for an unknown or null key, because equals on an entry's key is false for
         * both, so callers must check the result before using it.
         */
        public static CustomControlEventNameEnum fromKey(String key) {
            for (CustomControlEventNameEnum entityType : CustomControlEventNameEnum.values()) {
                if (entityType.getKey().equals(key)) {
                    return entityType;
                }
            }
            return null;
        }

        public String getKey() {
            return key;
        }
    }


    /**
     * 启用枚举
     */
    public enum Enable {
        /**
         * The enable codes are the strings "1" and "0", not booleans, so compare them through
         * getEnable.
         */
        ENABLE("1", "启用"),
        DISABLED("0", "禁用");

        private String enable;

        private String name;

        Enable(String enable, String name) {
            this.enable = enable;
            this.name = name;
        }

        public String getEnable() {
            return enable;
        }

        public String getName() {
            return name;
        }
    }


    /**
     * 步骤类型枚举
     */
    public enum StepType {
        /**
         * type is the code that getStepTypeName matches and name is the label it returns; for
         * example "generation" maps to "LLM生成".
         */
        GPT_PROCESS_START("gpt_process_start", "GPT任务开始节点"),
        GPT_PROCESS_END("gpt_process_end", "GPT任务结束节点"),
        GPT_PROMPT("prompt", "提示词组装"),
        GPT_PROCESS_ACTION("action", "自定义操作"),
        GPT_PROCESS_MESSAGE("message", "消息"),
        GPT_VECTOR_RETRIEVER("vector-retriever", "向量检索"),
        GPT_GENERATION("generation", "LLM生成"),
        OTHER("other", "其它");

        private String type;

        private String name;

        StepType(String type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Matches ignoring case and returns the label, or the input itself when nothing matches.
         * "VECTOR-RETRIEVER" gives "向量检索", "foo" gives "foo", and a null input matches no entry
         * and comes back as null.
         */
        public static String getStepTypeName(String stepType) {
            try {
                StepType[] values = StepType.values();
                for (StepType value : values) {
                    if (value.getType().equalsIgnoreCase(stepType)) {
                        return value.getName();
                    }
                }
                return stepType;
            } catch (Exception e) {
                // Any exception during the lookup also falls back to the raw input, so lookup
                // failures do not reach the caller.
                return stepType;
            }
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }


}
