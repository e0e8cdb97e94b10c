/*
 * Splits the comma-separated "ids" entry of the action input into two outputs: ids1 holds the text
 * before the first comma and ids2 the rest. "ids" must be non-blank, which is checked against
 * OPEN_FLOW_NO_INPUT.
 */
package kd.ai.gai.core.engine.sys.action;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 辅助下推
 */
public class DyRepo implements IGPTAction {
    private static final Log logger = LogFactory.getLog(DyRepo.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        String gaiParams = map.get("gaiParams");
        logger.info("gaiParams : {}" , gaiParams);
        String ids = map.get("ids");
        GaiExceptionUtil.checkCondition(StringUtils.isNotBlank(ids), GaiErrorCode.OPEN_FLOW_NO_INPUT);

        // 拆分为第一个 id 和从首个逗号起的其余部分
        String ids1 = ids;
        String ids2 = "";
        if(ids.contains(",")) {
            ids1 = ids.substring(0, ids.indexOf(","));
            // ids2 keeps the leading comma: "a,b,c" gives ids1 "a" and ids2 ",b,c", and input with
            // no comma leaves ids2 empty.
            ids2 = ids.substring(ids.indexOf(","));
        }
        Map<String, String> mapOutput = new HashMap<String, String>();
        mapOutput.put("ids1", ids1);
        mapOutput.put("ids2", ids2);

        return mapOutput;
    }
}
