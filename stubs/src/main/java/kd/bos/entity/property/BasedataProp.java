// Stand-in for the host platform: a reference (basedata) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    /** Name of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
