/*
 * A Message subclass for a chat turn. It carries the user's text, the skill id and its Skill.Type,
 * an input parameter map, and a flag for pushing node results as they arrive. It has plain
 * accessors only.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Message;

public class ChatMessage extends Message {
    /**
     * The fields are package-private, so code in this package can read or write them directly and
     * bypass the setters.
     */
    String userInput;
    /**
     * Stays 0 until set; nothing here ties it to skillType.
     */
    long skillId;
    Skill.Type skillType;
    /**
     * Held by reference, and no copy is made on set or get.
     */
    Map<String, String> inParaMap;
    boolean needPushMsg = false; // 实时获取各节点输出结果，默认FALSE

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public long getSkillId() {
        return skillId;
    }

    public void setSkillId(long skillId) {
        this.skillId = skillId;
    }

    public Skill.Type getSkillType() {
        return skillType;
    }

    public void setSkillType(Skill.Type skillType) {
        this.skillType = skillType;
    }


    public Map<String, String> getInParaMap() {
        return inParaMap;
    }

    public void setInParaMap(Map<String, String> inParaMap) {
        this.inParaMap = inParaMap;
    }

    public boolean isNeedPushMsg() {
        return needPushMsg;
    }

    public void setNeedPushMsg(boolean needPushMsg) {
        this.needPushMsg = needPushMsg;
    }
}
