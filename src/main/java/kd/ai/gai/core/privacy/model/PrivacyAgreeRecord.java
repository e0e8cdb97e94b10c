/*
 * Builds a flat signing-record view from a stored agreement row for either of the two agreement
 * types. The tenant and user ID, version, signing time, an agree or revoke label, and the
 * agreement's view link are copied into plain getters and setters. Both branches read the same row
 * fields. They differ only in where the tenant ID comes from: the row for the tenant agreement,
 * the current request context for the user policy. Any other type, including null, yields a record
 * left at its field defaults.
 */
package kd.ai.gai.core.privacy.model;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class PrivacyAgreeRecord {
    private String tenantId; // 租户ID
    private long userId; // 用户ID
    private String version; // 协议版本
    private long signTime;  // 签署时间
    private String signOperation; // 签署动作描述
    private String viewUrl; // 查看链接

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getSignTime() {
        return signTime;
    }

    public void setSignTime(long signTime) {
        this.signTime = signTime;
    }

    public String getSignOperation() {
        return signOperation;
    }

    public void setSignOperation(String signOperation) {
        this.signOperation = signOperation;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    /**
     * Each branch is chosen by identity comparison on the enum, so at most one branch runs.
     */
    public static PrivacyAgreeRecord fromDynamicObject(PrivacyAgreementType agreementType
    ,DynamicObject dObjRecord){
        PrivacyAgreeRecord record = new PrivacyAgreeRecord();
        if(agreementType == PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT){
            record.setTenantId(dObjRecord.getString("tenantid"));
            // The user field is a reference object; its primary key, cast to Long, becomes the
            // user ID.
            record.setUserId((Long)dObjRecord.getDynamicObject("user").getPkValue());
            record.setVersion(dObjRecord.getString("version"));
            // The numeric timestamp is preferred; a stored 0 means it was not set, so the
            // agreetime date's milliseconds are used instead.
            long signTime = dObjRecord.getLong("agreetimestamp");
            if(signTime == 0L){
                signTime = dObjRecord.getDate("agreetime").getTime();
            }
            record.setSignTime(signTime);
            // A true isagree yields the agreed-to-sign label and false yields the
            // revoked-signature label.
            String operationDesc = dObjRecord.getBoolean("isagree")?"同意签署":"解除签署";
            record.setSignOperation(operationDesc);
            record.setViewUrl(agreementType.getUrl());
        }

        // Unlike the tenant branch, the tenant ID here is the current request's tenant rather than
        // a column of the row.
        if(agreementType == PrivacyAgreementType.USER_PRIVACY_POLICY){
            RequestContext ctx = RequestContext.get();
            record.setTenantId(ctx.getTenantId());
            record.setUserId((Long)dObjRecord.getDynamicObject("user").getPkValue());
            record.setVersion(dObjRecord.getString("version"));
            long signTime = dObjRecord.getLong("agreetimestamp");
            if(signTime == 0L){
                signTime = dObjRecord.getDate("agreetime").getTime();
            }
            record.setSignTime(signTime);
            String operationDesc = dObjRecord.getBoolean("isagree")?"同意签署":"解除签署";
            record.setSignOperation(operationDesc);
            record.setViewUrl(agreementType.getUrl());
        }

        return record;
    }
}
