/*
 * Loads an organisation's enabled sensitive-word stocks and turns each record into a
 * SensitiveWordStock, keeping load order. The no-argument form uses the org of the current
 * request.
 */
package kd.ai.gai.core.service.trusty;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.SensitiveWordStock;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SensitiveWordsService {

    public static List<SensitiveWordStock> getSensitiveWords(Long orgId) {
        // Only enabled records pass, further narrowed by the platform's base-data filter for
        // orgId.
        QFilter qFilter = new QFilter("enable", "=", "1");
        QFilter qBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gai_sensitivewords", orgId);
        qFilter=qFilter.and(qBaseDataFilter);
        // Only these six properties are loaded, so the records handed to
        // SensitiveWordStock.fromDynamicObject carry no other field values.
        String sSeletedProterties = String.format("%s,%s,%s,%s,%s,%s", "id","number","name","words_tag","inputanswer","outputanswer");
        DynamicObject[] dObjsWords = BusinessDataServiceHelper.load("gai_sensitivewords",
                sSeletedProterties,
                new QFilter[]{qFilter});
        // When nothing matches, the result is an empty list, which the trust layer's checks treat
        // as nothing to check.
        List<SensitiveWordStock> wordStockList=new ArrayList<>(dObjsWords.length);
        SensitiveWordStock wordStock= null;
        for (DynamicObject dObjWordStock : dObjsWords) {
            wordStock = SensitiveWordStock.fromDynamicObject(dObjWordStock);
            wordStockList.add(wordStock);
        }
        return wordStockList;

    }

    public static List<SensitiveWordStock> getSensitiveWords() {
        // Boxes the current request's org id to call the org-specific overload.
        return getSensitiveWords(Long.valueOf(RequestContext.get().getOrgId()));
    }
}
