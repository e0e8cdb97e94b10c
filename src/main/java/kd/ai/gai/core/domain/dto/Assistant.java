/*
 * Holds one assistant's chat settings as a serializable bean: a record id, a display name, persona
 * text, the prompt id used for its conversations, and picture, introduction and opening-speech
 * text.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 助手
 */
public class Assistant implements Serializable {

    /**
     * Primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long id;

    private String name;

    // 人设，填入提示词的 PERSONA 变量
    private String persona;

    // 对话使用的提示词id，0 表示未配置
    private long promptId;

    private String picture;

    private String introduce;

    private String openingSpeech;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersona() {
        return persona;
    }

    public void setPersona(String persona) {
        this.persona = persona;
    }

    /**
     * Returns 0 when no prompt is configured, so callers test for 0, not null.
     */
    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }
}
