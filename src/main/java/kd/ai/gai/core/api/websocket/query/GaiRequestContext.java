/*
 * The copying constructor reads each value once from a live context. The empty constructor and
 * setters let a deserializer rebuild the object on the receiving side. All values are strings or
 * one long, so the snapshot holds no reference to the context, and later changes to the context
 * are not reflected.
 */
package kd.ai.gai.core.api.websocket.query;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * A plain snapshot of the caller's RequestContext, sent with every agent socket message.
 */
public class GaiRequestContext implements Serializable {
    /**
     * With the value fixed, adding a field does not by itself stop older serialized forms from
     * being read; the added field just keeps its default.
     */
    private static final long serialVersionUID = 1L;

    private String client;
    private String userAgent;
    private String tenantId;
    private String tenantCode;
    private String accountId;
    private String userId;
    private String userName;
    private String userOpenId;
    private String userType;
    /**
     * A primitive long, so an unset value reads as 0, not null.
     */
    private long orgId;
    private String globalSessionId;
    /**
     * Holds the name() of the context's language enum as a plain string; null when the context has
     * none.
     */
    private String lang;
    private String yzjAppId;
    private String yzjAppTicket;
    private String uid;
    private String traceId;

    /**
     * Lets frameworks create the bean empty and fill it through the setters.
     */
    public GaiRequestContext() {
    }

    /**
     * Copies the fields that FlowCacheData.restoreRequestContext restores, the tenant info aside.
     */
    public GaiRequestContext(RequestContext rc) {
        this.client = rc.getClient();
        this.userAgent = rc.getUserAgent();
        this.tenantId = rc.getTenantId();
        this.tenantCode = rc.getTenantCode();
        this.accountId = rc.getAccountId();
        this.userId = rc.getUserId();
        this.userName = rc.getUserName();
        this.userOpenId = rc.getUserOpenId();
        this.userType = rc.getUserType();
        this.orgId = rc.getOrgId();
        this.globalSessionId = rc.getGlobalSessionId();
        // Null-checked because name() would throw on a missing language; the other values are
        // copied as they are, nulls included.
        this.lang = rc.getLang() != null ? rc.getLang().name() : null;
        this.yzjAppId = rc.getYzjAppId();
        this.yzjAppTicket = rc.getYzjAppTicket();
        this.uid = rc.getUid();
        this.traceId = rc.getTraceId();
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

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

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    /**
     * Returns the enum name string, not the enum, so code converting it back has to handle null.
     */
    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getYzjAppId() {
        return yzjAppId;
    }

    public void setYzjAppId(String yzjAppId) {
        this.yzjAppId = yzjAppId;
    }

    public String getYzjAppTicket() {
        return yzjAppTicket;
    }

    public void setYzjAppTicket(String yzjAppTicket) {
        this.yzjAppTicket = yzjAppTicket;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
