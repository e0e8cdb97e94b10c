/*
 * Serializable holder linking a root page id to a chat session id, plus a string map of extra
 * data. FlowCacheData stores it under RootPageId-<rootPageId> and reads it back by that root page
 * id. The no-argument constructor leaves all three fields null.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.Map;

public class RootPageIdContext implements Serializable {

    private String rootPageId;
    private String chatSessionId;
    private Map<String, String> data;

    public RootPageIdContext(){

    }

    public RootPageIdContext(String rootPageId, String chatSessionId,Map<String, String> data) {
        this.rootPageId = rootPageId;
        this.chatSessionId = chatSessionId;
        this.data = data;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
