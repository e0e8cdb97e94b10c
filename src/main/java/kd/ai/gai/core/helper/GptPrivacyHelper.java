/*
 * Reads privacy-agreement state for tenants and users. Each read takes the newest agreement row,
 * ordered by agreetime and then agreetimestamp, and no row counts as not agreed.
 * checkCurrUserPrivacy checks the tenant first and the current user only after that, raising a Gai
 * exception for whichever has not agreed.
 */
package kd.ai.gai.core.helper;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 隐私协议工具类
 *
 */
public class GptPrivacyHelper {

    /**
     * 获取租户隐私协议同意情况
     * @param tenantId
     * @return
     */
    public static boolean isTenantAgree(String tenantId){
        QFilter filter = new QFilter("tenantid","=", tenantId);
        // 查询列表排序取同意情况限制1条，取同意情况
        DynamicObjectCollection queryRes = QueryServiceHelper.query("gai_tenant_agreement", "isagree", new QFilter[]{filter},
                "agreetime desc,agreetimestamp desc", 1);
        if(queryRes.isEmpty()){
            return false;
        }else{
            return queryRes.get(0).getBoolean("isagree");
        }
    }


    /**
     * 获取用户隐私协议同意情况
     * @param userId
     * @return
     */
    public static boolean isUserAgree(Long userId){
        QFilter userFilter = new QFilter("user","=", userId);
        // 查询列表排序取同意情况限制1条，取同意情况
        DynamicObjectCollection queryRes = QueryServiceHelper.query("gai_user_agreement", "isagree", new QFilter[]{userFilter},
                "agreetime desc,agreetimestamp desc", 1);
        if(queryRes.isEmpty()){
            return false;
        }else{
            return queryRes.get(0).getBoolean("isagree");
        }
    }

    /**
     * 校验租户及当前登录用户隐私协议同意情况
     */
    public static void checkCurrUserPrivacy(){
         // The tenant is checked first, so under a tenant without agreement every user gets
         // PRIVACY_TENANTE_ERR, whatever the user's own state.
         boolean tenantAgree = isTenantAgree(RequestContext.get().getTenantId());
         if(tenantAgree){
             boolean userAgree = isUserAgree(RequestContext.get().getCurrUserId());
             if(userAgree){
                 return;
             }else{
                 GaiExceptionUtil.throwGaiException(GaiErrorCode.PRIVACY_USER_ERR);
             }
         }else {
             GaiExceptionUtil.throwGaiException(GaiErrorCode.PRIVACY_TENANTE_ERR);
         }
    }


}
