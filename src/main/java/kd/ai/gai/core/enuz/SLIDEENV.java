/*
 * Lists the environment kinds the code distinguishes, from playground and home page to agent, API
 * and designer, with a parser by name.
 */
package kd.ai.gai.core.enuz;

public enum SLIDEENV {
    /**
     * 测试
     */
    PLAYGROUND,
    MAIN,
    BOS,
    BOS_EMBEDDED,
    /**
     * 自定义聊天框
     */
    CUSTOM,
    /**
     * 首页
     */
    HOMEPAGE,

    /**
     * agent
     */
    AGENT,

    /**
     * API
     */
    API_MSERVICE,
    /**
     * 助手
     */
    ASSISTANT,
    /**
     * 设计器
     */
    BOS_DESIGNER,
    /**
     * 其他
     */
    OTHER;

    /**
     * 按名称解析，未匹配时返回MAIN
     */
    public static SLIDEENV parse(String env) {
        // The comparison is exact and case-sensitive on the constant name, so "agent", "" or null
        // all resolve to MAIN.
        for (SLIDEENV slideenv : SLIDEENV.values()) {
            if (slideenv.toString().equals(env)) {
                return slideenv;
            }
        }
        return MAIN;
    }
}
