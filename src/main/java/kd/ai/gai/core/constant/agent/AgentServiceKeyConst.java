/*
 * Four lowercase keys; LLM and LLM_STYLE carry the same text as AgentKeyConst.LLM and LLMSTYLE.
 */
package kd.ai.gai.core.constant.agent;

public class AgentServiceKeyConst {

    public static final String SERVER_URL = "serverurl";
    public static final String LLM = "llm";
    public static final String LLM_STYLE = "llmstyle";
    public static final String AGENT_VERSION = "agentversion";

}
