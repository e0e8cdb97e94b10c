// Stand-in for the host platform: rows of a multi-basedata field (id, fbasedataid = the referenced object).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        super(dynamicObjectType);
    }

    @Override
    public DynamicObject addNew() {
        DynamicObject row = super.addNew();
        row.set("fbasedataid", null);
        return row;
    }
}
