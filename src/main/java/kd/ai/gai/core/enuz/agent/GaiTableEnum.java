/*
 * Table-name constants; getId returns the lowercase name, for example t_gai_run_step_entry.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 数据库表名
 */
public enum GaiTableEnum {

    // 运行步骤分录
    T_GAI_RUN_STEP_ENTRY("t_gai_run_step_entry"),
    ;

    private final String id;

    GaiTableEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
