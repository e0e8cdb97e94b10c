/*
 * Keeps a chat session's flow-engine state in the application cache that EngineCache returns for a
 * key. It holds flow instances as base64 strings, per-node string maps, the engine Context and a
 * JSON snapshot of the request context. It also holds a root-page-to-session mapping and plain
 * string entries. createFlow turns a stored process definition into a cached instance that
 * getFlowById later decodes. putContext must run before restoreRequestContext, which installs the
 * saved request context on the current thread through RequestContextCreator.restoreForThreadPool.
 */
package kd.ai.gai.core.engine;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.service.ProcessService;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

/**
 * 会话内缓存，维护会话工作所有数据及构成
 * 1. 流程实例
 * 2. 节点数据与上下文
 */
public class FlowCacheData {

    private FlowCacheData() {

    }

    public static final Log log = LogFactory.getLog(FlowCacheData.class);

    /**
     * Instantiates process processId for the session. The definition must exist and carry a
     * non-empty flow string, or a KDBizException is raised before anything is cached. The returned
     * Flow's state at encoding time is what gets cached, so later changes to it are not in the
     * cache unless written again.
     */
    public static Flow createFlow(String chatSessionId, long processId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        Process process = ProcessService.getProcessById(processId);
        if (process == null) {
            throw new KDBizException(Errors.flowNotExistedError(String.valueOf(processId)));
        }
        String flowBase64Str = process.getFlow();// 拿到流程的base64字符串
        if (StringUtils.isEmpty(flowBase64Str)) {
            throw new KDBizException(Errors.flowNotDataError(String.valueOf(processId)));
        }
        Flow flow = JsonUtil.fromBase64String(flowBase64Str);
        // A fresh id from the t_gai_process sequence becomes the instance id, so two instances of
        // the same definition get different cache keys; the definition id is kept separately in
        // defId.
        long flowId = DB.genLongId("t_gai_process");
        flow.setId(flowId);
        flow.setDefId(processId);
        flow.setNumber(process.getNumber());
        flow.setName(process.getName());
        log.info("实例化流程{}-{}, 流程实例ID{}",chatSessionId, processId, flowId);
        // Re-encoding after the setters is what makes the cached copy carry the instance id,
        // defId, number and name; caching the original string would lose them.
        flowBase64Str = JsonUtil.toBase64String(flow);// 再次转换成base64字符串
        String key = buildFlowInstanceIdKey(flowId);
        appCache.put(key, flowBase64Str);
        // For session s1 and process 42 this removes the plain entry s1_42 from the session cache,
        // so a value left by an earlier instance of the same process is not read for this one.
        String resultKey = String.format("%s_%s",chatSessionId, processId);
        FlowCacheData.clearCache(chatSessionId, resultKey);
        return flow;

    }

    /**
     * 获取同一次会话工作流中使用的工作流
     */
    public static Flow getFlowById(String chatSessionId, long flowId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String key = buildFlowInstanceIdKey(flowId);
        // Returns null both when the key is absent and when the stored string is empty.
        String flowBase64Str = appCache.get(key, String.class);
        if (StringUtils.isNotEmpty(flowBase64Str)) {
            return JsonUtil.fromBase64String(flowBase64Str);
        }
        return null;
    }

    public static void clearFlow(String chatSessionId, long flowId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String key = buildFlowInstanceIdKey(flowId);
        appCache.remove(key);
    }

    /**
     * Instance id 1001 gives F_IT_1001; createFlow, getFlowById and clearFlow all rely on this
     * same key.
     */
    public static String buildFlowInstanceIdKey(long flowId) {
        return "F_IT_" + flowId;
    }

    public static Map<String, String> getFlowNodeData(String chatSessionId, long flowId, int nodeId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        // When nothing is cached, an immutable empty map comes back, so callers must not put into
        // the result.
        Map<String, String> data = appCache.get(flowNodeKey(flowId, nodeId), Map.class);
        if (data != null) {
            return data;
        }
        return Collections.emptyMap();
    }

    public static void setFlowNodeData(String chatSessionId, long flowId, int nodeId, Map<String, String> data) {
        // Null or empty data is ignored rather than stored, so an empty map never clears existing
        // node data; clearFlowNodeData does that.
        if (data == null || data.isEmpty()) {
            return;
        }
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.put(flowNodeKey(flowId, nodeId), data);
    }

    public static void clearFlowNodeData(String chatSessionId, long flowId, int nodeId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.remove(flowNodeKey(flowId, nodeId));
    }

    /**
     * Flow 1001 and node 3 give ND-1001-3.
     */
    private static String flowNodeKey(long flowId, int nodeId) {
        return String.format("ND-%s-%s", flowId, nodeId);
    }

    public static void putContext(String chatSessionId, Context context) {
        // Also snapshots the calling thread's RequestContext as JSON under RC-<session> for
        // restoreRequestContext; both entries are overwritten on each call.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        // 保存上下文
        appCache.put("CTX-" + chatSessionId, context);
        // 保存请求上下文信息
        appCache.put("RC-" + chatSessionId, SerializationUtils.toJsonString(RequestContext.get()));
    }

    public static Context getContext(String chatSessionId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        return appCache.get("CTX-" + chatSessionId, Context.class);
    }

    /**
     * 恢复请求信息，多线程环境下
     */
    public static void restoreRequestContext(String chatSessionId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        try {
            // Nothing happens when no snapshot exists; unguarded fields missing from the snapshot
            // are set to null on the new context.
            String rcString = appCache.get("RC-" + chatSessionId, String.class);
            if (rcString != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> rcMap = SerializationUtils.fromJsonString(rcString, Map.class);
                RequestContext rc = RequestContext.create(false);
                rc.setClient((String) rcMap.get("client"));
                rc.setUserAgent((String) rcMap.get("userAgent"));
                rc.setTenantId((String) rcMap.get("tenantId"));
                rc.setAccountId((String) rcMap.get("accountId"));
                rc.setUserId((String) rcMap.get("userId"));
                // orgid is stored as a string and parsed, so "100" becomes 100L; a non-numeric
                // value throws and lands in the catch below.
                if (rcMap.get("orgid") != null) {
                    rc.setOrgId(Long.parseLong((String) rcMap.get("orgid")));
                }
                rc.setGlobalSessionId((String) rcMap.get("globalSessionId"));
                rc.setTenantCode((String) rcMap.get("tenantCode"));
                if (rcMap.get("lang") != null) {
                    Lang lang = Lang.from((String) rcMap.get("lang"));
                    rc.setLang(lang);
                }
                if (rcMap.get("tenantInfo") != null) {
                    Map<String, Object> tenantMap = (Map<String, Object>) rcMap.get("tenantInfo");
                    TenantInfo tenantInfo;
                    // An existing TenantInfo on the new context is updated in place; otherwise one
                    // is built from the saved id and name.
                    if (rc.getTenantInfo() == null) {
                        tenantInfo = new TenantInfo((String) tenantMap.get("id"), (String) tenantMap.get("name"));
                        rc.setTenantInfo(tenantInfo);
                    } else {
                        tenantInfo = rc.getTenantInfo();
                        tenantInfo.setId((String) tenantMap.get("id"));
                        tenantInfo.setName((String) tenantMap.get("name"));
                    }
                    tenantInfo.setInstanceNumber((String) tenantMap.get("instanceNumber"));
                    if (tenantMap.get("joinImprovement") != null){
                        tenantInfo.setJoinImprovement((Boolean) tenantMap.get("joinImprovement"));
                    }
                }
                rc.setUserName((String) rcMap.get("userName"));
                rc.setUserOpenId((String) rcMap.get("userOpenId"));
                rc.setUserType((String) rcMap.get("userType"));
                rc.setYzjAppId((String) rcMap.get("yzjAppId"));
                rc.setYzjAppTicket((String) rcMap.get("yzjAppTicket"));
                rc.setUid((String) rcMap.get("uid"));
                rc.setTraceId((String) rcMap.get("traceId"));
                RequestContextCreator.restoreForThreadPool(rc);
            }
        } catch (Exception e) {
            // Any failure drops the snapshot, so later calls for this session skip restoring until
            // putContext runs again.
            appCache.remove("RC-" + chatSessionId);
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 获取rootPageId与chatSessionId的关系
     */
    public static RootPageIdContext getContextByRootPageId(String rootPageId) {
        // Here the cache is chosen by the root page id rather than a chat session id.
        IAppCache appCache = EngineCache.getAppCache(rootPageId);
        return appCache.get("RootPageId-" + rootPageId, RootPageIdContext.class);
    }

    /**
     * 存入rootPageId与chatSessionId的关系
     */
    public static void putRootPageId2ChatSessionId(String rootPageId, RootPageIdContext rootPageIdContext) {
        IAppCache appCache = EngineCache.getAppCache(rootPageId);
        // 保存rootPageId上下文
        appCache.put("RootPageId-" + rootPageId, rootPageIdContext);
    }

    /**
     * Plain string entries under caller-chosen keys with no prefix, so keys must not collide with
     * the F_IT_, ND-, CTX-, RC- or RootPageId- entries in the same session cache.
     */
    public static void putCache(String chatSessionId, String key, String value) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.put(key, value);
    }

    public static String getCache(String chatSessionId, String key) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        return appCache.get(key, String.class);
    }

    public static void clearCache(String chatSessionId, String key) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.remove(key);
    }
}
