/*
 * Carries an agent in short form for list views: ids, number, name, description, prologue, type,
 * modify time, picture, background colour and a list of Question items. Every scalar is text, so
 * callers format ids and times before setting them. Being Serializable, it can be stored or passed
 * as a Java-serialized value.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

/**
 * Short form of an agent for lists. agentId and assistantId both hold the record id as text.
 */
public class AgentSample implements Serializable {
    /**
     * Fixed at 1 so serialized copies stay readable after compatible field edits; change it only
     * when a change breaks old data.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds the same record id as assistantId, both as text, so callers reading either get the
     * same value.
     */
    private String agentId;
    private String assistantId;
    private String number;
    private String name;
    private String description;
    private String prologue;
    private String type;
    /**
     * Text, not a Date, so any formatting is done by whoever sets it.
     */
    private String modifyTime;
    private String picture;
    private String bgColor;
    /**
     * The setter stores the list passed in, not a copy, so later edits by the caller show up here;
     * null when never set.
     */
    private List<Question> questionList;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrologue() {
        return prologue;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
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

    public List<Question> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<Question> questionList) {
        this.questionList = questionList;
    }
}
