// Stand-in for the host platform: basedata org control (no org control here: every row is visible to every org).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** A filter that keeps every row. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", "is not null", null);
    }

    /** Assigns a new basedata row to its org; nothing to record here. */
    public static void baseDataAddnewHandler(DynamicObject dataEntity, long orgId) {
    }
}
