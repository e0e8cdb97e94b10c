/*
 * Lists the field names of a privacy-agreement consent record: tenant, user, version, whether the
 * user agreed, and the agreement moment as both a time and a timestamp.
 */
package kd.ai.gai.core.constant;

/**
 * description: 隐私政策字段
 *
 */
public class Constant_PrivacyAgreement {

    /**
     * 租户id
     */
    public static final String TENANTID = "tenantid";

    /**
     * 用户
     */
    public static final String USER = "user";

    /**
     * 版本
     */
    public static final String VERSION = "version";

    /**
     * 是否同意
     */
    public static final String ISAGREE = "isagree";

    /**
     * 同意时间
     */
    public static final String AGREETIME = "agreetime";

    /**
     * 同意时间戳
     */
    public static final String AGREETIMESTAMP = "agreetimestamp";

    /**
     * Private, so no instance can be created.
     */
    private Constant_PrivacyAgreement() {
    }
}
