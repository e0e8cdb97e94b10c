/*
 * Lists the user groups known here, each with a group number, a numeric group id and a display
 * name, and looks groups up by id. exists and parse both scan values() in declaration order and
 * compare the primitive long ids with ==. parse returns null when no group matches.
 */
package kd.ai.gai.core.enuz;

@SuppressWarnings("all")
public enum BLG {
    GAI("AI_GAI", 606L, "AI开发平台"),
    QING_GPT("CP_QING_GPT", 602L, "GPT轻分析助手"),
    GPTAS("PRO_GPTAS", 617L, "GPT员工服务助手"),
    GPTFAS("PRO_GPTFAS", 618L, "GPT财务助手"),
    PRO("PRO", 401L, "专业用户,财务+供应链+制造分组"),
    /**
     * Group ids are not all small: this entry and DI use values that only fit in a long.
     */
    MOB_MOA("MOB_MOA", 1686976512357612544L, "业务审批用户"),
    CP_DATA("CP_DATA", 12L, "轻分析"),
    PRO_ISC("PRO_ISC", 41L, "集成管理"),
    DI("DI", 1792930307951877120L, "数据智能专业用户分组"),
    ;

    BLG(String groupNumber, long groupId, String name) {
        this.groupNumber = groupNumber;
        this.groupId = groupId;
        this.name = name;
    }

    private String groupNumber;

    private long groupId;

    private String name;

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gives the same answer as parse(groupId) != null.
     */
    public static boolean exists(long groupId) {
        for (BLG group : BLG.values()) {
            if (group.getGroupId() == groupId) {
                return true;
            }
        }
        return false;
    }

    public static BLG parse(long groupId) {
        for (BLG group : BLG.values()) {
            if (group.getGroupId() == groupId) {
                return group;
            }
        }
        return null;
    }
}
