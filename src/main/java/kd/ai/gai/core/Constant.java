/*
 * Groups the string and number constants the module shares, with no logic of its own. The
 * top-level fields hold the aidb database key, the ai cloud id, the aicc and gai app ids, the aicc
 * service and method names, callback field keys and stream end markers. Nested static classes
 * collect, per form or feature, the field, entry and button keys and status codes of the prompt,
 * repository and text-chunk forms. Further nested classes hold repository task and vector
 * settings, cache key names, engine variable names and message-split and masking keys. Callers
 * read the fields directly.
 */
package kd.ai.gai.core;

public class Constant {
	public static final String DB_KEY = "aidb";// 使用的aidb数据库
	public static final String CLOUD_ID = "ai";
	public static final String AICC_APPID = "aicc";

	public static final String GAI_APPID = "gai";
	public static final String AICC_SERVICE = "AiccService";
	public static final String AICC_SYNC_METHOD = "syncService";
	public static final String AICC_ASYNC_METHOD = "asyncService";
	public static final String AICC_INIT_TENANT = "initTenant";
	public static final String AICC_DEL_INSTANCE = "deleteInstance";
	public static final String AICC_SAVE_INSTANCE = "saveInstance";
	public static final String AICC_QUERY_INSTANCES = "queryInstance";
	public static final String AICC_GET_SERVICE = "getService";

	public static final String AICC_STOP_METHOD = "stopStream";// 中止流接口名

	public static final String GAI_GROUP_NUMBER = "AI_GAI";
	public static final long GAI_GROUP_ID = 606L;
	public static final String GPT_STREAM = "stream";
	/**
	 * IS_ENCRYPT is the camel-case key "isEncrypt", while GaiPrompt.isencrypted is the lower-case
	 * "isencrypted", so the two keys are not interchangeable.
	 */
	public static final String IS_ENCRYPT = "isEncrypt";

	/**
	 * The four notify_ms_* keys share one prefix and are named for a cloud id, app id, service
	 * name and method name, the same four parts the constants above hold for aicc.
	 */
	public static final String AICC_CLOUD_ID_FIELD = "notify_ms_cloudid";
	public static final String AICC_APP_ID_FIELD = "notify_ms_appid";
	public static final String AICC_SERVICE_FIELD = "notify_ms_service_name";
	public static final String AICC_METHOD_FIELF = "notify_ms_method_name";
	public static final String AICC_CALLBACK_SERVICE = "GaiCallBackService";
	public static final String AICC_LLM_CALLBACK_METHOD = "llmNotify";
	public static final String AICC_EMBEDDING_CALLBACK_METHOD = "embeddingNotify";

	public static final String OK = "0";
	/**
	 * SELF_CONTROL_PLAYGROUND holds the same value, "gai_gpt_playground", as
	 * GaiPrompt.prompt_test_control, so changing one without the other makes them diverge.
	 */
	public static final String SELF_CONTROL_GAI = "gpt_gai";
	public static final String SELF_CONTROL_SKILL_GAI = "gpt_skill";
	public static final String SELF_CONTROL_FLOW = "ai_gai_gpt_flow";
	public static final String SELF_CONTROL_PLAYGROUND = "gai_gpt_playground";

	/**
	 * CACHE_SEND_PRE ends in an underscore, unlike the TaskCache prefixes further down, which have
	 * no separator.
	 */
	public static final String CACHE_SEND_PRE = "ai_gai_send_cache_";
	public static final String PROJECT_NAME = "ai-gai-core";
	/**
	 * LLM_DONE_FULL is LLM_DONE preceded by the "data: " prefix of a server-sent-events line, so
	 * the two must be kept in step.
	 */
	public static final String LLM_DONE = "[DONE]";
	public static final String LLM_DONE_FULL = "data: [DONE]";

	/**
	 * Keys of the gai_prompt form: the form id, the field ids, the out_var_configs and var_configs
	 * entries, the prompt_repo_config entry, and the button keys that add, delete and move rows in
	 * each of these entries.
	 */
	public static class GaiPrompt {
		public static final String form_id = "gai_prompt";

		public static final String prompt_test_control = "gai_gpt_playground";// 测试按钮所在页面

		public static final String number = "number";// 提示指令编码
		public static final String name = "name";// 提示指令名称
		public static final String blgids = "blgids";// 业务分类
		public static final String desc = "desc";// 提示指令说明
		public static final String ispreset = "ispreset";// 是否系统预置
		public static final String isencrypted = "isencrypted";// 是否加密
		public static final String result = "result";
		public static final String out_entry_id = "out_var_configs";// 结构化entryid，这页面入参出参一样
		public static final String analysis_json = "analysis_json";// json识别按钮
		public static final String out_var = "out_var";// 输出变量identityid
		public static final String out_var_name = "out_var_name";// 输出变量名称identityid
		public static final String out_var_type = "out_var_type";// 输出变量建议类型identityid
		public static final String out_json_analysis = "out_json_analysis";// 单条结构化字段分析按钮identityid
		public static final String out_var_newentry = "newentry_out";// 输出变量新增
		public static final String out_var_deleteentry_out = "deleteentry_out";// 输出变量删除
		public static final String out_var_moveentryup_out = "moveentryup_out";// 输出变量上移
		public static final String out_var_moveentrydown_out = "moveentrydown_out";// 输出变量下移

		public static final String user_input = "user_input";
		/**
		 * operate_newentry and var_newentry both hold "newentry", so the two cannot be told apart
		 * by value; the output-variable entry uses the distinct "newentry_out".
		 */
		public static final String operate_newentry = "newentry";

		public static final String pre_var = "pre_var";// 模板占位符 identityid
		public static final String field_var = "var";// 模板占位符 identityid
		public static final String var_name = "var_name";// 占位符名称
		public static final String var_type = "var_type";// 0输入1输出identityid
		public static final String model_style = "model_style";// 组件样式
		public static final String language_model = "language_model";// 模板语言
		public static final String out_field_type = "out_field_type";

		public static final String var_newentry = "newentry";// 占位符新增
		public static final String var_deleteentry = "deleteentry";// 占位符删除
		public static final String var_moveentryup = "moveentryup";// 占位符上移
		public static final String var_moveentrydown = "moveentrydown";// 占位符下移

		public static final String prompt = "prompt";// 提示指令内容identityid
		public static final String prompt_tag = "prompt_tag";// 提示指令内容identityid

		public static final String confirm = "confirm";// 右侧识别按钮identityid
		public static final String confirm_desc = "confirm_desc";// 右侧识别按钮identityid
		public static final String var_configs = "var_configs";// 模板占位符entryid

		public static final String pompt_repo_config = "prompt_repo_config";// 附加知识库
		public static final String remember_count = "remembercount";
		public static final String repoid = "repoid";
		public static final String repo_name = "repo_name";
		public static final String doc_total = "doc_total";
		/**
		 * As with remember_count's value "remembercount", repo_type's value "repotype" drops the
		 * underscore that the field name has.
		 */
		public static final String repo_type = "repotype";

		/**
		 * The four repository-entry buttons use keys advconbaritemap2 to advconbaritemap5, not the
		 * newentry/deleteentry style that the placeholder entry uses.
		 */
		public static final String repo_newentry = "advconbaritemap2";// 附加知识库新增
		public static final String repo_deleteentry = "advconbaritemap3";// 新增附加知识库删除
		public static final String repo_moveup = "advconbaritemap4";// 附加知识库上移
		public static final String repo_movedown = "advconbaritemap5";// 附加知识库下移

	}

	/**
	 * Keys of the gai_repo_info form and its doc_manage file entry, the single-letter status and
	 * source codes stored in those fields, and two related view ids.
	 */
	public static class RepoInfo {
		public static final String upload_view = "gai_repo_upload_files";
		public static final String show_chunk_view = "gai_repo_show_chunk";

		/**
		 * Holds the same three values as handle_text, handle_pdf and handle_json, in that order,
		 * so a new handled type has to be added in both places.
		 */
		public static final String[] handle_file_type = { "text", "pdf", "json" };
		public static final String handle_text = "text";
		public static final String handle_pdf = "pdf";
		public static final String handle_json = "json";

		public static final String form_id = "gai_repo_info";
		public static final String id = "id";
		public static final String number = "number"; // 知识库名称即编码
		public static final String name = "name";
		public static final String useorg = "useorg";// 适用组织
		public static final String creator = "creator"; // 创建人
		public static final String modifytime = "modifytime";
		public static final String index_method = "index_method";
		public static final String file_total = "file_total";
		public static final String status = "status";
		/**
		 * Repository status codes are one-letter strings, so they must be compared with equals,
		 * not ==.
		 */
		public static final String status_init = "A";
		public static final String status_running = "B";
		public static final String status_useable = "C";
		public static final String status_error = "D";
		public static final String enable = "enable";
		/**
		 * The enable flags are the strings "1" and "0", not booleans or numbers.
		 */
		public static final String enable_Y = "1";
		public static final String enable_N = "0";

		public static final String repo_source = "repo_source";// 来源：开发元数据；微服务元数据
		public static final String repo_source_dev = "dev";
		public static final String repo_source_ms = "ms";
		public static final String type = "type";
		public static final String type_QA = "qa";// 普通问答型
		public static final String type_code_gen = "kd_code_gen";// 代码生成型
		public static final String chunk_strategy = "chunk_strategy"; // 分片策略
		public static final String desc = "desc";

		public static final String doc_manage = "doc_manage";
		public static final String file_name = "file_name";
		public static final String file_type = "file_type";
		public static final String file_path = "file_path";
		public static final String file_progress = "progress";
		public static final String file_log = "log";
		public static final String file_url = "url";
		public static final String file_title = "title";
		public static final String file_size = "file_size";
		public static final String string_num = "string_num"; // 字符数
		public static final String hit_num = "hit_num"; // 命中次数
		public static final String create_date = "create_date"; // 创建时间
		public static final String file_tmp_path = "file_tmp_path";
		public static final String file_source = "file_source";
		public static final String file_source_doc = "doc";
		public static final String file_source_html = "html";
		public static final String file_source_code_gen = "code";
		/**
		 * link_domain_identifying is the literal placeholder text; link_domain_identifying_replace
		 * escapes its braces for regex methods such as String.replaceAll, where an unescaped "{"
		 * at the start would raise PatternSyntaxException for illegal repetition.
		 */
		public static final String link_domain_identifying = "{domainContextUrl}";
		public static final String link_domain_identifying_replace = "\\{domainContextUrl\\}";

		public static final String file_status = "file_status";
		/**
		 * File status letters do not follow processing order: chunking is B, embedding F and
		 * success C; the chunk, embedding and delete errors are D, G and H, and temporary is E.
		 * Only equality checks on them are meaningful.
		 */
		public static final String file_status_upload = "A";
		public static final String file_status_running_chunk = "B";
		public static final String file_status_running_embedding = "F";
		public static final String file_status_success = "C";
		public static final String file_status_err_chunk = "D";
		public static final String file_status_err_embedding = "G";
		public static final String file_status_err_del = "H";
		public static final String file_status_temp = "E";

		public static final String show_repo_id = "showRepoId";// 页面传参数
		public static final String show_file_id = "showFileId";// 页面传参数
	}

	public static class RepoTask {

		/**
		 * 1000 * 60 * 60 is int arithmetic giving 3,600,000, and * 2L then widens it to long, so
		 * the value is 7,200,000; the first three factors are the milliseconds in an hour, so read
		 * as milliseconds this is two hours.
		 */
		public static final long ms_max_task_time = 1000 * 60 * 60 * 2L;
	}

	public static class RepoVector {
		public static final int VECTOR_SIZE = 1536;

		/**
		 * F_REPOD_ID's value is the camel-case "repoId", while GaiTextChunk.repo_id is "repoid",
		 * so the two classes spell the repository key differently.
		 */
		public static final String F_ID = "id";
		public static final String F_VECTOR = "vector";
		public static final String F_REPOD_ID = "repoId";
	}

	/**
	 * Field keys and status codes of the gai_text_chunk form; its status letters A to D are reused
	 * with meanings separate from RepoInfo's repository codes.
	 */
	public static class GaiTextChunk {
		public static final String form_id = "gai_text_chunk";

		// businessId useorg分片来源的id，运行期使用，不持久存储
		public static final String ID = "id";
		public static final String status = "status";// 状态 A:初始化，B正在Embedding,C embedding成功 D embedding失败
		public static final String status_init = "A";
		public static final String status_embedding_running = "B";
		public static final String status_success = "C";
		public static final String status_error = "D";
		public static final String repo_id = "repoid";// 知识库分片所属仓库
		public static final String file_id = "fileid";// 知识库分片所属文件
		public static final String page_id = "pageid";// 知识库分片所属页面的id
		public static final String task_id = "taskid";// 知识库分片所属任务
		public static final String businessId = "businessId";// 分片来源id,string存储，即业务数据的长id
		public static final String source = "source";// text,pdf,json,doc,html来源
		public static final String order = "order";// 同一个文件下的顺序
		public static final String title = "title";// 分片标题
		public static final String url = "url";// 分片url
		public static final String content = "content";// 分片内容
		public static final String content_tag = "content_tag";// 分片内容缓存
		public static final String code_content = "code_content";// 代码知识库片段内容，json
		public static final String code_content_tag = "code_content_tag";// 代码知识库片段标签，Embedding后提取
		public static final String strigtotal = "strigtotal";// 字符数
	}

	public static class KnowledgeQuote {
		public static final String IDENTIFIER = "########";

		/**
		 * With the constructor private, only code inside Constant can create an instance of this
		 * holder.
		 */
		private KnowledgeQuote() {
		}
	}

	/**
	 * Cache key prefixes and names; none of these values ends in a separator.
	 */
	public static class TaskCache {
		public static final String LLM_TASK_PRE = "llmTask";
		public static final String EMBEDDING_TASK_PRE = "EbTask";
		public static final String CHAT_TASK_STREAM_BUFFER_PRE = "streamBuffer";
		public static final String CHAT_TASK_STREAM_REPO_BUFFER_PRE = "streamRepoBuffer";
		public static final String CHAT_TASK_STREAM_USED_FILE_IDS = "usedFileIds";
		public static final String CHAT_TASK_STREAM_USED_KNOWLEDGE = "usedKnowledge";
		public static final String CHAT_TASK_PROMPT_PRE = "prompt";
		public static final String STOP_STREAM = "stop_stream";
	}

	public static class ENGINE {
		/**
		 * USER_INPUT, CHAT_HISTORY and CHAT_SESSION carry a "system." prefix while the output and
		 * page keys do not, so lookups must use the full dotted string.
		 */
		public static final String USER_INPUT = "system.user_input";
		public static final String PROMPT_OUTPUT = "prompt_output";
		public static final String PROMPT_REFERENCE_OUTPUT = "reference_output";
		public static final String PAGE_ID = "PAGE_ID";
		public static final String ROOT_PAGE_ID = "ROOT_PAGE_ID";
		public static final String CHAT_HISTORY = "system.chat_history";
		public static final String CHAT_SESSION = "system.chat_sessionid";

		/**
		 * STOPPED_FLAG is upper-case "TRUE", so an exact comparison with Boolean.toString(true),
		 * which gives "true", does not match.
		 */
		public static final String STOPPED_FLAG = "TRUE";

		private ENGINE() {
		}
	}

	public static class OpenAPI {
		/**
		 * 5 * 60L evaluates to 300 as a long.
		 */
		public static final long TASK_MAX_TIME = 5 * 60L;
	}

	public static class MsgSplit {
		/**
		 * Each key starts with the class name and a dot, as does TrustLayer's key below.
		 */
		public static final String ENABLE = "MsgSplit.Enable";
		public static final String STATE = "MsgSplit.State";
		public static final String STREAM_BUFFER = "MsgSplit.streamBuffer";
		public static final String SEQ_NO = "MsgSplit.seqNo";
		public static final String LLM = "MsgSplit.LLM";
	}

	public static class TrustLayer {
		public static final String MASKING_CONTEXT = "TrustLayer.MaskingContext";
	}
}
