// Stand-in for the host platform: a code rule.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private String bizObjectId;

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }
}
