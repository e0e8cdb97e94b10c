/*
 * Enumerates the states of an executed step: one running state and four terminal ones. It offers
 * an exact lookup by id and a check for whether a status id means the step has ended.
 */
package kd.ai.gai.core.enuz.agent;

import org.apache.commons.lang3.StringUtils;

/**
 * 执行步骤状态
 */
public enum RunStepStatusEnum {


    IN_PROGRESS("in_progress", "执行中"),
    CANCELLED("cancelled", "已取消"),
    FAILED("failed", "失败"),
    COMPLETED("completed", "执行成功"),
    EXPIRED("expired", "已过期");


    private final String id;

    private final String name;

    RunStepStatusEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The match is case-sensitive, and an unknown or null id returns null.
     */
    public static RunStepStatusEnum fromId(String id) {
        for (RunStepStatusEnum e : RunStepStatusEnum.values()) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 是否为结束标识
     *
     * @param id 执行步骤状态
     */
    public static boolean isEndStatus(String id) {
        // This check ignores case, so "FAILED" counts as ended even though fromId("FAILED")
        // returns null. The ids in_progress, null and unknown values all give false.
        if (StringUtils.equalsIgnoreCase(id, CANCELLED.getId()) || StringUtils.equalsIgnoreCase(id, FAILED.getId())
                || StringUtils.equalsIgnoreCase(id, COMPLETED.getId()) || StringUtils.equalsIgnoreCase(id, EXPIRED.getId())) {
            return true;
        }
        return false;
    }
}
