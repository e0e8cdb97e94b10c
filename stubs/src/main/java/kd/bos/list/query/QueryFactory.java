// Stand-in for the host platform: creates list queries.
package kd.bos.list.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.IQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class QueryFactory {

    public static IQuery createQuery() {
        return (groupProp, longNumber) -> {
            List<String> ids = new ArrayList<>();
            QFilter filter = new QFilter("longnumber", "like", longNumber + "%").and("longnumber", "!=", longNumber);
            for (DynamicObject row : QueryServiceHelper.query(groupProp.getBaseEntityId(), "id", filter.toArray(), "longnumber")) {
                ids.add(row.getString("id"));
            }
            return ids;
        };
    }
}
