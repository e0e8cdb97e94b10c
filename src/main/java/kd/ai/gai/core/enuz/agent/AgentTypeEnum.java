package kd.ai.gai.core.enuz.agent;

/**
 * 助理类型
 */
public enum AgentTypeEnum {

    /**
     * Preset agents synced from the agent server. The id is the stored type, which
     * AgentService.syncPresetAgent's SQL matches as 'preset'.
     */
    SYSTEM("preset", "预置"),
    ;

    private final String id;

    private final String name;

    AgentTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
