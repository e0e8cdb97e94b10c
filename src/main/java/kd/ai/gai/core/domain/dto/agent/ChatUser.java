/*
 * Carries the current user's id, display name and avatar path for the chat panel, and can be
 * Java-serialized.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * The current user as shown in the chat panel; picture is the avatar path.
 */
public class ChatUser implements Serializable {
    /**
     * Fixed at 1 so serialized copies stay readable after compatible edits.
     */
    private static final long serialVersionUID = 1L;

    private String userId;
    private String userName;
    private String picture;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
