// Stand-in for the host platform: a list of DynamicObjects (entry rows, query rows).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    /** Adds a new row of the collection's type (id 0 until saved). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType == null ? new DynamicObjectType("row") : dynamicObjectType);
        row.set("id", 0L);
        add(row);
        return row;
    }
}
