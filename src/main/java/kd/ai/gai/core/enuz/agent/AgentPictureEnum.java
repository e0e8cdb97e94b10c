/*
 * Defines the avatars an agent can take. Each one pairs an id and label with an image path and a
 * background value of six hex digits written without a leading hash. Lookup by id is a linear,
 * case-sensitive scan.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 智能体的头像
 */
public enum AgentPictureEnum {

    /**
     * LIGHT_BLUE uses the same image path as both SystemAgentEnum entries.
     */
    LIGHT_BLUE("light_blue", "浅蓝", "/kingdee/gai/images/pc/agent/avatar/common_agent.png","EAF6FF"),
    GREEN("green", "绿", "/kingdee/gai/images/pc/agent/avatar/green.png","DDFBFD"),
    ORANGE("orange", "橙", "/kingdee/gai/images/pc/agent/avatar/orange.png","FFF6EF"),
    DARK_BLUE("dark_blue", "深蓝", "/kingdee/gai/images/pc/agent/avatar/dark_blue.png","E4EAFF"),
    PINK("pink", "粉", "/kingdee/gai/images/pc/agent/avatar/pink.png","FFF2F6");

    private final String id;

    private final String name;

    private final String picture;

    private final String background;

    AgentPictureEnum(String id, String name, String picture, String background) {
        this.id = id;
        this.name = name;
        this.picture = picture;
        this.background = background;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getBackground() {
        return background;
    }

    /**
     * An unknown or null id returns null, since equals on null is false, so callers must handle a
     * missing avatar.
     */
    public static AgentPictureEnum fromId(String id) {
        for (AgentPictureEnum e : AgentPictureEnum.values()) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }

}
