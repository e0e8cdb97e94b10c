/*
 * Holds a push switch, which the constructor sets to true, and a slideEnv string, which stays null
 * until set; both are object types, so either can be set to null.
 */
package kd.ai.gai.core.domain.dto.agent;

public class MessageConfig {
    private Boolean needPushMsg;

    private String slideEnv;

    public MessageConfig() {
        this.needPushMsg = true;
    }

    public Boolean getNeedPushMsg() {
        return needPushMsg;
    }

    public void setNeedPushMsg(Boolean needPushMsg) {
        this.needPushMsg = needPushMsg;
    }

    public String getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(String slideEnv) {
        this.slideEnv = slideEnv;
    }
}
