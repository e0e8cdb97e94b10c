/*
 * Lists control strategies keyed by string ids. The ids skip values (1, 2, 5, 6, 7), so they
 * cannot be derived from ordinal positions.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 管控策略
 */
public enum CtrlStrategyEnum {

    GRADUAL("1", "逐级分配"),
    FREE("2", "自由分配"),
    ALL("5", "全局共享"),
    CTRL_SHARE("6", "管控范围内共享"),
    PRIVATE("7", "私有"),
    ;

    private final String id;

    private final String name;

    CtrlStrategyEnum(String id, String name) {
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
