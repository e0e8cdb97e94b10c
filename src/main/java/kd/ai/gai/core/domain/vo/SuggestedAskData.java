/*
 * Serializable holder for a suggested question, an id paired with its text. Build it empty and
 * fill it through the setters, or set both values at once with the two-argument constructor.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * 推荐问题
 */
public class SuggestedAskData implements Serializable {

    private String id;

    private String question;

    public SuggestedAskData() {
    }

    public SuggestedAskData(String id, String question) {
        this.id = id;
        this.question = question;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
