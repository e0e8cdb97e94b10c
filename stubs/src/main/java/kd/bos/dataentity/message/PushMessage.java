// Stand-in for the host platform: a message pushed to the client pages (only its content is read).
package kd.bos.dataentity.message;

public class PushMessage {

    private final String content;

    public PushMessage(PushMessageRange range, String target, String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
