/*
 * Describes one skill, either a process or an agent, with its ids, labels, display settings,
 * prologue and suggested questions. The nested Type enum tells the two kinds apart, and
 * getTypeByName maps a name string onto it. The six-argument constructor sets only the identifying
 * and descriptive fields. The type, skillSrc, order, originId, picture, bgColor and prologue
 * fields are left to their setters.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.enuz.SkillSrcEnum;

/**
 * 技能：一个流程或一个智能体。id 是流程或智能体的id。
 */
public class Skill implements Serializable {

    /**
     * Its constant names are the strings that getTypeByName accepts, ignoring case.
     */
    public enum Type {
        PROCESS,
        AGENT
    }

    private String id;

    private String number;

    private String name;

    private String desc;

    // 服务描述，供中控识别技能
    private String serviceDes;

    private Type type;

    // 技能是用户选的还是自动识别的
    private SkillSrcEnum skillSrc;

    /**
     * A primitive int, so it is 0 until setOrder is called.
     */
    private int order;

    // gai_skill 的行id
    private long originId;

    private String picture;

    private String bgColor;

    // 开场白
    private String prologue;

    // 推荐问题
    private List<SuggestedAskData> suggestedAsks;

    public Skill() {
    }

    /**
     * Leaves type and skillSrc null, order and originId at 0, and picture, bgColor and prologue
     * null, so getType returns null until setType is called.
     */
    public Skill(String id, String number, String name, String desc, String serviceDes,
            List<SuggestedAskData> suggestedAsks) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.desc = desc;
        this.serviceDes = serviceDes;
        this.suggestedAsks = suggestedAsks;
    }

    /**
     * 按名称取类型，不区分大小写；未匹配时返回 null。
     */
    public static Type getTypeByName(String name) {
        // A linear scan over both constants; for example, "agent" and "Agent" both give AGENT,
        // while "proc" matches neither constant.
        for (Type type : Type.values()) {
            // equalsIgnoreCase returns false for a null argument, so a null name falls through to
            // the null result instead of throwing.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getServiceDes() {
        return serviceDes;
    }

    public void setServiceDes(String serviceDes) {
        this.serviceDes = serviceDes;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public SkillSrcEnum getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(SkillSrcEnum skillSrc) {
        this.skillSrc = skillSrc;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getOriginId() {
        return originId;
    }

    public void setOriginId(long originId) {
        this.originId = originId;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getPrologue() {
        return prologue;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }

    public List<SuggestedAskData> getSuggestedAsks() {
        return suggestedAsks;
    }

    public void setSuggestedAsks(List<SuggestedAskData> suggestedAsks) {
        this.suggestedAsks = suggestedAsks;
    }
}
