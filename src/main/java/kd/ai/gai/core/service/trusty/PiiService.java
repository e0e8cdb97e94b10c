/*
 * Collects the distinct PII entity types that an organisation's enabled PII settings ask to
 * desensitise. It reads each setting's comma-separated type list and keeps the types in first-seen
 * order. The no-argument form uses the org of the current request.
 */
package kd.ai.gai.core.service.trusty;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.trust.model.EntityType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PiiService {
    private static final String KEY_PIITYPES="piitypes";

    public static List<EntityType> getOrgDesensitizationPiiTypes(Long orgId) {
        // Only enabled settings pass, further narrowed by the platform's base-data filter for
        // orgId.
        QFilter qFilter = new QFilter("enable", "=", "1");
        QFilter qBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gai_piisetting", orgId);
        qFilter=qFilter.and(qBaseDataFilter);
        String sSeletedProterties = String.format("%s,%s", "id",KEY_PIITYPES);
        DynamicObject[] arrPiiSettings = BusinessDataServiceHelper.load("gai_piisetting",
                sSeletedProterties,
                new QFilter[]{qFilter});
        List<EntityType> typeList=new ArrayList<>(arrPiiSettings.length);
        for (DynamicObject piiSetting : arrPiiSettings) {
            String sDesensiTypes=piiSetting.getString("piitypes");
            // Empty pieces, such as the middle one in "A,,B", are skipped. Pieces are not trimmed,
            // so "A, B" hands " B" to EntityType.valueOf, which must match a constant name
            // exactly.
            String[] arrDesensiTypes=sDesensiTypes.split(",");
            for (String densiType : arrDesensiTypes) {
                if (StringUtils.isEmpty(densiType)){
                    continue;
                }
                EntityType entityType=EntityType.valueOf(densiType);
                // The contains check keeps each type once even when several settings name it.
                if (!typeList.contains(entityType)) {
                    typeList.add(entityType);
                }
            }
            //如果已有类型添加完成，则跳出
            if (typeList.size()==EntityType.values().length) {
                break;
            }
        }
        return typeList;

    }

    public static List<EntityType> getDesensitizationPiiTypes(){
        return getOrgDesensitizationPiiTypes(RequestContext.get().getOrgId());
    }
}
