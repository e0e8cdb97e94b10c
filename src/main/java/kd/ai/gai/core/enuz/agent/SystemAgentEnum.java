/*
 * Identifies the built-in agents by their agent name, pairing each with a display label and an
 * avatar path. Both entries share the same image.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 系统智能体
 */
public enum SystemAgentEnum {

    COMMON_AGENT("common_agent", "通用Agent", "/kingdee/gai/images/pc/agent/avatar/common_agent.png"),
    DATA_ANALYST("dataanalysis", "数据分析助手", "/kingdee/gai/images/pc/agent/avatar/common_agent.png");

    private final String agentName;

    private final String name;

    private final String picture;

    SystemAgentEnum(String agentName, String name, String picture) {
        this.agentName = agentName;
        this.name = name;
        this.picture = picture;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    /**
     * The key is the agentName value, not the constant name, so "dataanalysis" finds DATA_ANALYST
     * while "DATA_ANALYST" returns null.
     */
    public static SystemAgentEnum fromAgentName(String agentName) {
        for (SystemAgentEnum e : SystemAgentEnum.values()) {
            if (e.getAgentName().equals(agentName)) {
                return e;
            }
        }
        return null;
    }

}
