package kd.ai.gai.core.enuz.agent;

/**
 * 助理类型
 */
public enum AgentTypeEnum {

    /**
     * Preset agents synced from the agent server. The id is the stored type, which
     * AgentService.syncPresetAgent's SQL matches as 'preset'.
     */
    SYSTEM("preset"),
    ;

    private final String id;

    AgentTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
