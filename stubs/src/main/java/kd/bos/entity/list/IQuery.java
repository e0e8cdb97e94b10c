// Stand-in for the host platform: list query helper.
package kd.bos.entity.list;

import kd.bos.entity.property.GroupProp;

import java.util.List;

public interface IQuery {

    /** Ids of the groups below the group with this longnumber. */
    List<String> getChildsId(GroupProp groupProp, String longNumber);
}
