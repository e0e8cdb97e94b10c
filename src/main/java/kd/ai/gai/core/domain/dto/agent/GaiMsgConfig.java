/*
 * Holds one push switch that the constructor sets to true; because it is a Boolean, setNeedPushMsg
 * can also store null.
 */
package kd.ai.gai.core.domain.dto.agent;

public class GaiMsgConfig {
    private Boolean needPushMsg;

    public GaiMsgConfig() {
        this.needPushMsg = true;
    }

    public Boolean getNeedPushMsg() {
        return needPushMsg;
    }

    public void setNeedPushMsg(Boolean needPushMsg) {
        this.needPushMsg = needPushMsg;
    }
}
