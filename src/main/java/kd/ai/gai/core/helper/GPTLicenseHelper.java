/*
 * Decides whether the current user may use a given AI platform record, either as a LicenseResult
 * or as a thrown KDBizException. checkLic first requires tenant and user privacy agreement through
 * GptPrivacyHelper and then calls checkLicData. getUseBizIds runs checkLicData once per id and
 * keeps only the licensed ids. checkLicData validates its parameters and builds a control-list key
 * with buildBizObjID. If license groups are bound to that key, the user must belong to one of
 * them; otherwise the product version selects the V5, V6 or V7 rules. Failure messages name the
 * license groups involved, taken from getLicNameById or from BLG names.
 */
package kd.ai.gai.core.helper;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.LicenseResult;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.BLG;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GPTLicenseHelper {

    private static final Log logger = LogFactory.getLog(GPTLicenseHelper.class);

    /**
     * AI助手 产品ID
     */
    public static final String GAI_APP_ID = "3ACHGCGWU9MJ";
    /**
     * ai_gai_reporag   知识库单据标识编码
     */
    public static final String REPO_CODE = "ai_gai_reporag";
    /**
     * gai_process   流程单据标识编码
     */
    public static final String PROCESS_CODE = "gai_process";

    /**
     * AI助手-使用清单ID
     */
    public static final long AI_GAIR_GROUP_ID = 2026183729222894592L;

    /**
     * 过滤数据集合中许可的数据
     *
     * @param bizObjCode
     * @param bizIds
     * @return
     */
    public static Set<Long> getUseBizIds(String bizObjCode, Set<Long> bizIds) {
        // The version is read only for the log lines. checkLicData reports failures as results
        // instead of throwing, so an invalid or unlicensed id is simply left out of the returned
        // set.
        String version = LicenseServiceHelper.getProductVersion();

        logger.info("【AI开发平台许可】许可版本：{},业务单据编码：{},数据IDs:{}", version, bizObjCode, JsonUtil.toJson(bizIds));
        // A TreeSet returns the kept ids in ascending order with duplicates merged, and an empty
        // input gives an empty set.
        Set<Long> useBizIds = new TreeSet<>();
        for (Long bizId : bizIds) {
            LicenseResult licenseResult = checkLicData(bizObjCode, bizId);
            if (licenseResult.isHasLicense()) {
                useBizIds.add(bizId);
            }
        }
        logger.info("【AI开发平台许可】,许可版本：{},业务单据编码：{},过滤后可用清单数据：{}。", version, bizObjCode, JsonUtil.toJson(useBizIds));
        return useBizIds;
    }

    /**
     * 许可校验
     * 校验使用许可({@link #buildBizObjID(String, Long)})
     *
     * @param bizObjCode
     * @param bizId
     * @return 如果有异常抛异常返回。无异常返回true；
     */
    public static boolean checkLic(String bizObjCode, Long bizId) {
        // The privacy check runs before any license lookup, so a tenant or user without agreement
        // gets the privacy exception rather than a license error.
        try {
            logger.info("【AI开发平台许可】隐私协议相关签署检查-开始", bizObjCode, bizId);
            GptPrivacyHelper.checkCurrUserPrivacy();
            logger.info("【AI开发平台许可】隐私协议相关签署检查-结束", bizObjCode, bizId);
            LicenseResult licenseResult = checkLicData(bizObjCode, bizId);
            if (licenseResult != null && !licenseResult.isHasLicense()) {
                // A failed result is turned into an exception carrying its error code, so callers
                // only ever see true or a thrown exception.
                throw new KDBizException(licenseResult.getErrorCode());
            }
        } catch (Exception e) {
            // Every exception is logged and rethrown unchanged, including the privacy exception
            // and the one built just above.
            logger.error("【AI开发平台许可】检查异常，业务单据编码:{},数据ID:{},errMsg:{}", bizObjCode, bizId, e.getMessage(), e);
            throw e;
        }
        return true;
    }

    /**
     * 检查许可
     *
     * @param bizObjCode
     * @param bizId
     * @return
     */
    private static LicenseResult checkLicData(String bizObjCode, Long bizId) {
        LicenseResult licenseResult;
        try {
            String version = LicenseServiceHelper.getProductVersion();
            logger.info("【AI开发平台许可】检查开始，许可版本：{},业务单据编码：{},数据ID:{}", version, bizObjCode, bizId);
            // The record id is required unless the code is the knowledge base code. For example,
            // "gai_process" with an id of null or 0 fails with LIC_PARAMS_ERR, while REPO_CODE
            // with a null id goes on.
            if (StringUtils.isEmpty(bizObjCode)) {
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR,
                        ResManager.loadKDString("参数【业务单据编码】异常", "GPTLicenseHelper_1", "ai-gai-core", new Object[0]));
                return LicenseResult.fail(errorCode);
            } else if (!REPO_CODE.equalsIgnoreCase(bizObjCode) && (bizId == null || bizId == 0L)) {
                //知识库不校验id
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR,
                        ResManager.loadKDString("参数【单据数据ID】异常", "GPTLicenseHelper_2", "ai-gai-core", new Object[0]));
                return LicenseResult.fail(errorCode);
            }
            // For example, ("gai_process", 42) gives the key "gai_process-42", while every
            // knowledge base shares the single key REPO_CODE.
            String bizObjID = buildBizObjID(bizObjCode, bizId);
            long currUserId = RequestContext.get().getCurrUserId();
            //产品ID: AI助手 3ACHGCGWU9MJ
            LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(GAI_APP_ID, bizObjID);
            Set<Long> useAppGroupIds = licenseGroupCtrl.getCurVersionGroups();
            logger.info("【AI开发平台许可】许可版本：{},业务单据编码：{},数据ID:{}，控制清单绑定许可分组IDS:{}", version, bizObjCode, bizId, JsonUtil.toJson(useAppGroupIds));
            int useSize = useAppGroupIds.size();
            // Generic failure kept as the result when the version switch only logs a warning
            // (versions 2.0 to 4.0).
            licenseResult = LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
            // When groups are bound to the record, they alone decide the result and the version
            // switch below is skipped.
            if (useSize > 0) {
                //按照清单分组控制
                boolean use = false;
                // The loop does not stop at the first group the user holds; every bound group is
                // checked.
                for (Long groupId : useAppGroupIds) {
                    LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, groupId);
                    Boolean hasLicense = licenseCheckResult.getHasLicense();
                    if (hasLicense) {
                        use = true;
                    }
                }
                if (!use) {
                    // Builds the list of group names. For groups named A, B and C the message is
                    // "A、B、C" followed by the localized "one of" text; a single group gives only
                    // its name. An unknown group id makes getLicNameById throw, and the catch
                    // below returns that error code.
                    int count = 1;
                    StringBuilder msg = new StringBuilder();
                    for (Long groupId : useAppGroupIds) {
                        String licName = getLicNameById(groupId);
                        if (count == useSize) {
                            msg.append(licName);
                            if (useSize > 1) {
                                msg.append(ResManager.loadKDString("其中一个", "GPTLicenseHelper_3", "ai-gai-core", new Object[0]));
                            }
                        } else {
                            msg.append(licName).append('、');
                        }
                        count++;
                    }
                    ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_ASSISTANT_ERR, msg.toString());
                    return LicenseResult.fail(errorCode);
                }
                return LicenseResult.ok();
            }
            // A null version throws inside the try, and the catch turns it into a
            // NO_GPT_LICENSE_ERR failure.
            switch (version) {
                case "1.0":
                    //1.0默认都有权限
                    licenseResult = LicenseResult.ok();
                    break;
                case "2.0":
                case "3.0":
                case "4.0":
                    logger.warn("【AI开发平台许可】,当前版本：{},不支持。", version);
                    break;
                case "5.0":
                    //5.0部分版本有权限
                    licenseResult = checkLicByV5();
                    break;
                case "6.0":
                    //6.0部分版本有权限
                    licenseResult = checkLicByV6(bizObjCode, bizId);
                    break;
                default:
                    //6.0+部分版本有权限 7.0.x
                    licenseResult = checkLicByV7(bizObjCode, bizId);
                    // The gray license is consulted only after a V7 denial. If it also denies, the
                    // specific group message is replaced by the generic NO_GPT_LICENSE_ERR; if it
                    // returns null or grants, the V7 failure is returned unchanged.
                    if (!licenseResult.isHasLicense()) {
                        LicenseCheckResult licenseCheckResult = LicenseGrayServiceHelper.checkGrayLicense(bizObjID);
                        if (licenseCheckResult != null && !licenseCheckResult.getHasLicense()) {
                            licenseResult = LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
                        }
                    }
                    break;
            }
            logger.info("【AI开发平台许可】检查结束，许可版本：{},业务单据编码：{},数据ID:{}，结果：{}", version, bizObjCode, bizId, JsonUtil.toJson(licenseResult));
        } catch (Exception e) {
            logger.error("【AI开发平台许可】检查异常，业务单据编码:{},bizId:{},errMsg:{}", bizObjCode, bizId, e.getMessage(), e);
            if (e instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                return LicenseResult.fail(errorCode);
            }
            return LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
        }
        return licenseResult;
    }


    private static LicenseResult checkLicByV7(String bizObjCode, Long bizId) {
        LicenseResult licenseResult;
        //指定提示词直接放行
        if ("gai_prompt".equalsIgnoreCase(bizObjCode) && 2002989110637102080L == bizId) {
            return new LicenseResult(true);
        }
        //v7.0.x都是AI助手-使用的数据权限
        licenseResult = checkLicByV7AI();
        return licenseResult;
    }

    @NotNull
    private static LicenseResult checkLicByV7AI() {
        LicenseResult licenseResult;
        long currUserId = RequestContext.get().getCurrUserId();
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, AI_GAIR_GROUP_ID);
        // A null check result is treated as a missing control list and thrown as LIC_PARAMS_ERR;
        // checkLicData catches it and returns that code.
        if (licenseCheckResult != null) {
            Boolean hasLicense = licenseCheckResult.getHasLicense();
            licenseResult = new LicenseResult(hasLicense);
            if (!hasLicense) {
                // On denial, the message names the group, using getLicNameById to look up its
                // name.
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_ASSISTANT_ERR, getLicNameById(AI_GAIR_GROUP_ID));
                licenseResult.setErrorCode(errorCode);
            }
            return licenseResult;
        }
        ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR,
                ResManager.loadKDString("AI开发平台运行时许可，控制清单不存在", "GPTLicenseHelper_4", "ai-gai-core", new Object[0]));
        throw new KDBizException(errorCode);
    }

    private static LicenseResult checkLicByV6(String bizObjCode, Long bizId) {
        LicenseResult licenseResult;
        // Prompts and processes are checked against the BLG groups stored on the record itself.
        // Knowledge bases and agents pass if the user holds any BLG group. Any other code passes.
        if ("gai_prompt".equalsIgnoreCase(bizObjCode)) {
            //提示词
            licenseResult = usePromptByV6(bizId);
        } else if (PROCESS_CODE.equalsIgnoreCase(bizObjCode)) {
            //流程
            licenseResult = useProcessByV6(bizId);
        } else if (REPO_CODE.equalsIgnoreCase(bizObjCode) || GaiFormIdEnum.GAI_AGENT.getId().equalsIgnoreCase(bizObjCode)) {
            //知识库,AI助手 按BLG分类校验
            licenseResult = checkBLGByV6();
        } else {
            //其他单据默认都有使用权
            licenseResult = LicenseResult.ok();
        }
        return licenseResult;
    }

    @Nullable
    private static LicenseResult checkBLGByV6() {
        LicenseResult licenseResult;
        boolean use = false;
        long currUserId = RequestContext.get().getCurrUserId();
        // The loop stops at the first BLG group the user holds. If none matches, the generic
        // NO_GPT_LICENSE_ERR failure is returned.
        for (BLG blg : BLG.values()) {
            long groupId = blg.getGroupId();
            use = GaiLicenseUtils.checkUserUseGroupLic(currUserId, groupId);
            if (use) {
                break;
            }
        }
        if (!use) {
            licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
            return licenseResult;
        }
        return new LicenseResult(true);
    }

    private static LicenseResult checkLicByV5() {
        LicenseResult licenseResult;
        Map<String, String> info = LicenseServiceHelper.getProductInfo();
        // A missing softwareCode is read as empty, so it matches neither accepted value.
        String softwareCode = info.get("softwareCode") == null ? "" : info.get("softwareCode");
        String version = LicenseServiceHelper.getProductVersion();
        // The check passes only when the version is exactly 5.0 and the softwareCode equals one of
        // the two listed values.
        if ("5.0".equals(version) && ("22CBDC6A72E84A23".equals(softwareCode) || "EA18D8E1CD665E25".equals(softwareCode))) {
            licenseResult = new LicenseResult(true);
        } else {
            licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
        }
        return licenseResult;
    }

    /**
     * bizObjID,知识库 使用 自定义编码为 {@link #REPO_CODE}
     *
     * @param bizObjCode
     * @param bizId
     * @return
     */
    private static String buildBizObjID(String bizObjCode, Long bizId) {
        // The comparison ignores case, but the returned key is always REPO_CODE exactly as
        // declared.
        if (REPO_CODE.equalsIgnoreCase(bizObjCode)) {
            return REPO_CODE;
        }
        return String.format("%s-%s", bizObjCode, bizId);
    }

    /**
     * 查询许可名称
     *
     * @param groupId
     * @return
     */
    private static String getLicNameById(long groupId) {
        logger.info("【AI开发平台许可】查询对应许可名称-开始，groupId:{}", groupId);
        // Reads the group record from lic_group to build user-facing text.
        DynamicObject lic = BusinessDataServiceHelper.loadSingle(groupId, "lic_group");
        if (lic != null) {
            ILocaleString localeName = lic.getLocaleString("name");
            String name = localeName.getLocaleValue();
            // When there is no name for the current locale, the group's number is shown instead
            // through a localized "code %s" text.
            if (name == null) {
                String number = lic.getString("number");
                name = ResManager.loadKDString(String.format("编码为%s", number), "GPTLicenseHelper_7", "ai-gai-core", new Object[0]);
            }
            logger.info("【AI开发平台许可】查询对应许可名称-结束，groupId:{},name:{}", groupId, name);
            return name;
        }
        // A group id with no record is reported as LIC_PARAMS_ERR by throwing, not by returning a
        // result.
        ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR,
                String.format(ResManager.loadKDString("许可分组ID:%s 不存在", "GPTLicenseHelper_5", "ai-gai-core", new Object[0]), groupId));
        throw new KDBizException(errorCode);
    }

    /**
     * 使用提示词许可
     * 节点配置了6.0分类则根据分类校验
     *
     * @return
     */
    private static LicenseResult usePromptByV6(long promptId) {
        LicenseResult licenseResult;
        // Only the blgids field of the prompt is read. A missing prompt fails with
        // PRAMPT_NO_EXIET_ERROR without checking any group.
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "blgids", new QFilter[]{new QFilter("id", "=", promptId)});
        if (prompt != null) {
            String blgids = prompt.getString("blgids");
            logger.info("lic check data,promptId:{},blgids:{}", promptId, blgids);
            licenseResult = checkBlgids(blgids);
        } else {
            licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.PRAMPT_NO_EXIET_ERROR));
        }
        return licenseResult;
    }


    /**
     * 使用流程许可
     * 节点配置了6.0分类则根据分类校验
     *
     * @return
     */
    private static LicenseResult useProcessByV6(long processId) {
        LicenseResult licenseResult;
        // Same flow as usePromptByV6, but reading the process record and failing with
        // PROCESS_NO_EXIET_ERR when it is missing.
        DynamicObject process = QueryServiceHelper.queryOne("gai_process", "blgids", new QFilter[]{new QFilter("id", "=", processId)});
        if (process != null) {
            String blgids = process.getString("blgids");
            logger.info("lic check data,processId:{},blgids:{}", processId, blgids);
            licenseResult = checkBlgids(blgids);
        } else {
            licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.PROCESS_NO_EXIET_ERR));
        }
        return licenseResult;
    }

    @NotNull
    private static LicenseResult checkBlgids(String blgids) {
        boolean use = false;
        long currUserId = RequestContext.get().getCurrUserId();
        LicenseResult licenseResult = new LicenseResult(use);
        // blgids is a comma-separated list of group ids. Ids unknown to BLG are skipped, a
        // non-numeric entry throws LIC_BIND_DATA_ERR, and the first held group grants use. If
        // every id is unknown, use stays false.
        if (StringUtils.isNotEmpty(blgids)) {
            String[] ids = blgids.split(",");
            //任一已知BLG分组有许可即可使用
            for (String id : ids) {
                try {
                    long groupId = Long.parseLong(id);
                    if (!BLG.exists(groupId)) {
                        continue;
                    }
                    use = GaiLicenseUtils.checkUserUseGroupLic(currUserId, groupId);
                    if (use) {
                        break;
                    }
                } catch (NumberFormatException nfe) {
                    throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.LIC_BIND_DATA_ERR));
                }
            }
        } else {
            // An empty blgids falls back to the single BLG.GAI group.
            use = GaiLicenseUtils.checkUserUseGroupLic(currUserId, BLG.GAI.getGroupId());
        }
        if (use) {
            licenseResult.setHasLicense(true);
        } else {
            //组装提示语
            boolean multiple = false;
            StringBuilder msgbuild = new StringBuilder();
            msgbuild.append('【');
            if (StringUtils.isNotEmpty(blgids)) {
                String[] ids = blgids.split(",");
                int size = ids.length;
                if (size > 1) {
                    multiple = true;
                }
                for (int i = 0; i < size - 1; i++) {
                    long groupId = Long.parseLong(ids[i]);
                    BLG blg = BLG.parse(groupId);
                    if (null == blg) {
                        continue;
                    }
                    if (BLG.PRO.getGroupId() == groupId) {
                        multiple = true;
                    }
                    msgbuild.append(blg.getName()).append(',');
                }
                long groupId = Long.parseLong(ids[size - 1]);
                if (BLG.PRO.getGroupId() == groupId) {
                    multiple = true;
                }
                BLG blg = BLG.parse(groupId);
                if (null != blg) {
                    msgbuild.append(blg.getName());
                }
            } else {
                msgbuild.append(BLG.GAI.getName());
            }
            msgbuild.append('】');
            if (multiple) {
                msgbuild.append(ResManager.loadKDString("中任一", "GPTLicenseHelper_6", "ai-gai-core", new Object[0]));
            }
            // The bracketed list fills the placeholder in the LIC_ASSISTANT_ERR message template.
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.LIC_ASSISTANT_ERR.getCode(), String.format(GaiErrorCode.LIC_ASSISTANT_ERR.getMsg(), msgbuild.toString()));
            licenseResult.setHasLicense(false);
            licenseResult.setErrorCode(errorCode);
        }
        return licenseResult;
    }

}
