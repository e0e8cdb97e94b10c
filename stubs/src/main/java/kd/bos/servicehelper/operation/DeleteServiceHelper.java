// Stand-in for the host platform: deletes business objects (with their entries).
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
