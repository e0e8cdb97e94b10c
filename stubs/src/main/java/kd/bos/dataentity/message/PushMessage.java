// Stand-in for the host platform: a message pushed to the client pages.
package kd.bos.dataentity.message;

public class PushMessage {

    private PushMessageRange range;
    private String target;
    private String content;

    public PushMessage(PushMessageRange range, String target, String content) {
        this.range = range;
        this.target = target;
        this.content = content;
    }

    public PushMessageRange getRange() {
        return range;
    }

    public String getTarget() {
        return target;
    }

    public String getContent() {
        return content;
    }
}
