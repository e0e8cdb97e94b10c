// Stand-in for the host platform: code rules (plain numbers from the id generator).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class CodeRuleServiceHelper {

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo();
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return String.valueOf(DB.genLongId("t_bas_coderule"));
    }
}
