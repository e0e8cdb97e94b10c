/*
 * Loads the tenant privacy agreement and the user privacy policy from a bundled JSON resource, and
 * records when tenants and users sign or withdraw. getPrivacyAgreement reads the resource once per
 * agreement type and keeps the result in AgreementCache. Both sign methods stamp each row with the
 * version taken from it and save nothing when no version is available. Each sign or unsign call
 * stores a new row in gai_tenant_agreement or gai_user_agreement, and the two record queries read
 * those rows back newest first.
 */
package kd.ai.gai.core.privacy;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.privacy.model.AgreementCache;
import kd.ai.gai.core.privacy.model.PrivacyAgreeRecord;
import kd.ai.gai.core.privacy.model.PrivacyAgreement;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.IOUtils;

/**
 * 隐私协议服务类
 */
public class PrivacyAgreementService {

    /**
     * 读配置文件，获取协议内容
     * 1、租户隐私协议 2、用户隐私政策
     *
     * @return PrivacyAgreement
     */
    public static PrivacyAgreement getPrivacyAgreement(PrivacyAgreementType agreementType) {
        // A cached agreement is returned directly. Otherwise the JSON object under the type's key
        // supplies version and content, and the parsed agreement is cached so later calls skip the
        // file. The error code used on failure depends on the agreement type.
        PrivacyAgreement agreement = null;
        agreement = AgreementCache.getInstance().getAgreement(agreementType);
        if (agreement != null) {
            return agreement;
        }
        GaiErrorCode errorCode = agreementType == PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT
                ? GaiErrorCode.PRIVACY_ERR_TENANTE_AGREEMENT_LOAD_FAILED : GaiErrorCode.PRIVACY_ERR_USER_AGREEMENT_LOAD_FAILED;
        try {
            try (InputStream in = PrivacyAgreementService.class.getClassLoader().
                    getResourceAsStream("META-INF/kd/ai/gai/AgreementContent.json")) {

                // Each return null here runs only if the helper returns without throwing.
                if (in == null) {
                    GaiExceptionUtil.throwFormatGaiException(errorCode);
                    return null;
                }
                String jsonStr = IOUtils.toString(in, "UTF-8");

                if (StringUtils.isEmpty(jsonStr)) {
                    GaiExceptionUtil.throwFormatGaiException(errorCode);
                    return null;
                }
                JSONObject jsonObject = JSONObject.parseObject(jsonStr);
                JSONObject agreementJson = jsonObject.getJSONObject(agreementType.getKey());
                String version = agreementJson.getString("version");
                String content = agreementJson.getString("content");

                agreement = new PrivacyAgreement(version, content);
                AgreementCache.getInstance().putAgreement(agreementType, agreement);
                return agreement;
            }
        } catch (Exception e) {
            GaiExceptionUtil.throwFormatGaiException(e, errorCode);
            return null;
        }
    }

    /**
     * 获取协议版本信息
     */
    private static String getPrivacyAgreementVersion(PrivacyAgreementType agreementType) {
        PrivacyAgreement agreement = PrivacyAgreementService.getPrivacyAgreement(agreementType);
        // An empty string stands for an agreement that came back null, and the sign methods treat
        // it as failure.
        return agreement == null ? "" : agreement.getVersion();
    }


    /**
     * 签署或取消签署 租户协议
     *
     * @param tenantId    租户ID
     * @param userId      当前用户用户Id，即签订人Id
     * @param bSginOrUnSign true 签署 false 取消签署
     * @return 是否保存成功
     */
    public static boolean signTenantPrivacyAgreement(String tenantId, long userId, boolean bSginOrUnSign) {

        // Without a loaded version nothing is saved and false is returned. A save counts as
        // successful when the save call returns at least one object.
        String version = PrivacyAgreementService.getPrivacyAgreementVersion(PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT);
        if (StringUtils.isEmpty(version)) {
            return false;
        }

        // A new object is built on every call, so signing and unsigning both add rows instead of
        // changing an earlier one.
        DynamicObject tenantAgreement = BusinessDataServiceHelper.newDynamicObject("gai_tenant_agreement");
        tenantAgreement.set("tenantid", tenantId);
        tenantAgreement.set("user", userId);
        tenantAgreement.set("isagree", bSginOrUnSign);
        // The same Date fills agreetime and agreetimestamp, so both fields describe one instant.
        Date agreetime = new Date();
        tenantAgreement.set("agreetime", agreetime);
        tenantAgreement.set("agreetimestamp", agreetime.getTime());
        tenantAgreement.set("version", version);

        Object[] objs = SaveServiceHelper.save(new DynamicObject[]{tenantAgreement});
        return objs != null && objs.length > 0;
    }

    /**
     * 用户隐私协议签署或取消签署
     * @param userId 签订人Id
     * @param bSginOrUnSign true 签署 false 取消签署
     * @return 是否保存成功
     */
    public static boolean signUserPrivacyPolicy(long userId, boolean bSginOrUnSign) {

        // Follows the tenant method without a tenant id, writing to gai_user_agreement.
        String version = PrivacyAgreementService.getPrivacyAgreementVersion(PrivacyAgreementType.USER_PRIVACY_POLICY);
        if (StringUtils.isEmpty(version)) {
            return false;
        }
        DynamicObject userAgreement = BusinessDataServiceHelper.newDynamicObject("gai_user_agreement");
        userAgreement.set("user", userId);
        userAgreement.set("isagree", bSginOrUnSign);
        Date agreetime = new Date();
        userAgreement.set("agreetime", agreetime);
        userAgreement.set("agreetimestamp", agreetime.getTime());
        userAgreement.set("version", version);

        Object[] objs = SaveServiceHelper.save(new DynamicObject[]{userAgreement});
        return objs != null && objs.length > 0;
    }

    /**
     * 获取租户隐私协议签署记录
     *
     * @return 签署记录集合
     */
    public static List<PrivacyAgreeRecord> getTenantPrivacyAgreeRecords() {
        //租户ID 签署人ID 协议版本号 是否签署 签署时间 签署时间戳
        StringBuilder sbSelectedFields = new StringBuilder();
        sbSelectedFields.append("tenantid,");
        sbSelectedFields.append("user,");
        sbSelectedFields.append("version,");
        sbSelectedFields.append("isagree,");
        sbSelectedFields.append("agreetime,");
        sbSelectedFields.append("agreetimestamp");

        // The tenant comes from the current request context rather than a parameter, so only that
        // tenant's rows load. Rows sort by agreetime descending, with agreetimestamp as the second
        // key.
        String tenantId = RequestContext.get().getTenantId();
        DynamicObject[] records = BusinessDataServiceHelper.load("gai_tenant_agreement", sbSelectedFields.toString(),
                new QFilter[]{new QFilter("tenantid", "=", tenantId)}, String.format("%s desc,%s desc", "agreetime", "agreetimestamp"));

        // Each row is converted as a tenant agreement record; no rows give an empty list.
        List<PrivacyAgreeRecord> recordList = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            recordList.add(PrivacyAgreeRecord.fromDynamicObject(PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT, record));
        }

        return recordList;
    }

    /**
     * 获取用户隐私政策签署记录
     *
     * @return 签署记录集合
     */
    public static List<PrivacyAgreeRecord> getUserPolicyAgreeRecords(long userId) {
        //签署人ID 协议版本号 是否签署 签署时间 签署时间戳
        StringBuilder sbSelectedFields = new StringBuilder();
        sbSelectedFields.append("user,");
        sbSelectedFields.append("version,");
        sbSelectedFields.append("isagree,");
        sbSelectedFields.append("agreetime,");
        sbSelectedFields.append("agreetimestamp");

        // Only the given user's rows load, newest first by the same two sort keys, and each is
        // converted as a user privacy policy record.
        DynamicObject[] records = BusinessDataServiceHelper.load("gai_user_agreement", sbSelectedFields.toString(),
                new QFilter[]{new QFilter("user", "=", userId)}, String.format("%s desc,%s desc", "agreetime", "agreetimestamp"));

        List<PrivacyAgreeRecord> recordList = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            recordList.add(PrivacyAgreeRecord.fromDynamicObject(PrivacyAgreementType.USER_PRIVACY_POLICY, record));
        }

        return recordList;
    }



}
