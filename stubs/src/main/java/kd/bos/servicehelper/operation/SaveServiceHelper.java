// Stand-in for the host platform: saves business objects (insert or update, with entries).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;

public class SaveServiceHelper {

    /** Saves and gives back the same objects (a DynamicObject[]); new ones get their ids. */
    public static Object[] save(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
        return dataEntities;
    }
}
