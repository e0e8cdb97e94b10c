package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

import org.apache.commons.lang3.StringUtils;

/**
 * 打开表单
 */
public class ShowFormUtil {

    /**
     * Opens the bill form (billPkId empty: a new bill) in a new window. Cross-page data must be a
     * JSON object of string values; like GaiUtils.openApp it is cached under the new page's id,
     * which is the root page id the assistant of that page reads it by.
     */
    public static void openBill(String appId, String billFormId, String billPkId, IFormView view, String crossPageData) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(billFormId);
        param.setCustomParam("appId", appId);
        if (StringUtils.isNotEmpty(billPkId)) {
            param.setCustomParam("pkId", billPkId);
        }
        if (StringUtils.isNotEmpty(crossPageData)) {
            Map<String, String> crossPageDataMap = JSON.parseObject(crossPageData,
                    new TypeReference<Map<String, String>>() {});
            String pageId = param.getPageId();
            FlowCacheData.putRootPageId2ChatSessionId(pageId, new RootPageIdContext(pageId, null, crossPageDataMap));
            param.setCustomParam("crossPageData", crossPageData);
        }
        param.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(param);
    }
}
