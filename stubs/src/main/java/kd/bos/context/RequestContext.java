// Stand-in for the host platform: the per-thread request context (user, tenant, session).
package kd.bos.context;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import kd.bos.lang.Lang;
import kd.bos.tenant.TenantInfo;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String client;
    private String userAgent;
    private String tenantId;
    private String accountId;
    private String userId;
    private long orgId;
    private String globalSessionId;
    private String tenantCode;
    private Lang lang;
    private TenantInfo tenantInfo;
    private String userName;
    private String userOpenId;
    private String userType;
    private String yzjAppId;
    private String yzjAppTicket;
    private String uid;
    private String traceId;

    // The current thread's context; a thread that has none gets an empty one.
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    // Makes a new empty context the current thread's one.
    public static RequestContext create(boolean keepTrace) {
        RequestContext rc = new RequestContext();
        CURRENT.set(rc);
        return rc;
    }

    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.client = client;
        c.userAgent = userAgent;
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.userId = userId;
        c.orgId = orgId;
        c.globalSessionId = globalSessionId;
        c.tenantCode = tenantCode;
        c.lang = lang;
        if (tenantInfo != null) {
            TenantInfo t = new TenantInfo(tenantInfo.getId(), tenantInfo.getName());
            t.setInstanceNumber(tenantInfo.getInstanceNumber());
            t.setJoinImprovement(tenantInfo.isJoinImprovement());
            c.tenantInfo = t;
        }
        c.userName = userName;
        c.userOpenId = userOpenId;
        c.userType = userType;
        c.yzjAppId = yzjAppId;
        c.yzjAppTicket = yzjAppTicket;
        c.uid = uid;
        c.traceId = traceId;
        return c;
    }

    // The user id as a number; 0 when none is set.
    @JSONField(serialize = false)
    public long getCurrUserId() {
        if (userId == null || userId.isEmpty()) {
            return 0L;
        }
        return Long.parseLong(userId);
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

    // Written to JSON as the string "orgid", the form restoreRequestContext reads back.
    @JSONField(name = "orgid", serializeUsing = ToStringSerializer.class)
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

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(TenantInfo tenantInfo) {
        this.tenantInfo = tenantInfo;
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
