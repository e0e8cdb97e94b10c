/*
 * Holds what is kept about one asynchronous message: its id, the LLM enum value, the global
 * session and page ids, the callback details and the description of the business call to invoke.
 * It has no behaviour of its own. The no-argument constructor leaves every field null so setters
 * or a deserializer can fill them, while the six-argument one sets all fields at once.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.LLM;

/**
 * @Description 异步消息缓存
 */
public class AsyncMessageCache {

    private String id;
    private LLM llm;
    private String globalSessionId;
    private String pageId;
    private CallBackInfo callBackInfo;
    private InvokeBizInfo invokeBizInfo;

    public AsyncMessageCache() {
    }

    /**
     * Arguments are stored exactly as given, with no null checks, so a null callBackInfo or
     * invokeBizInfo passed here comes straight back from its getter.
     */
    public AsyncMessageCache(String id, LLM llm, String globalSessionId, String pageId, CallBackInfo callBackInfo, InvokeBizInfo invokeBizInfo) {
        this.id = id;
        this.llm = llm;
        this.globalSessionId = globalSessionId;
        this.pageId = pageId;
        this.callBackInfo = callBackInfo;
        this.invokeBizInfo = invokeBizInfo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public CallBackInfo getCallBackInfo() {
        return callBackInfo;
    }

    public void setCallBackInfo(CallBackInfo callBackInfo) {
        this.callBackInfo = callBackInfo;
    }

    public InvokeBizInfo getInvokeBizInfo() {
        return invokeBizInfo;
    }

    public void setInvokeBizInfo(InvokeBizInfo invokeBizInfo) {
        this.invokeBizInfo = invokeBizInfo;
    }
}
