/*
 * A Message subclass for a model call made from inside a flow. It carries the flow id and node id,
 * the user's text, a prompt id, a streaming flag, a parameter map, a card-merge flag and
 * repository ids. Unlike LLMMessage, it holds no resolved Prompt, callback or top-K value. It has
 * accessors only.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Message;

public class LLMActionMessage extends Message {
    /**
     * Together with nodeId, this identifies the node the call belongs to; both stay 0 unless set.
     */
    private long flowId;
    private int nodeId;
    private String userInput;
    private long promptId;
    /**
     * The field is named isStream, but its accessors are isStream() and setStream(), which follows
     * JavaBean naming.
     */
    private boolean isStream;
    private Map<String, String> params;
    /**
     * A plain flag that defaults to false; nothing in this class acts on it.
     */
    private boolean mergeLastMessageCard;
    /**
     * Stored by reference and may be null if never set.
     */
    private List<Long> repoIdList;


    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }
}
