// Stand-in for the host platform: the type of an entity or of one of its entries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, String tableName, String pkColumn, String parentColumn) {
        super(name, tableName, pkColumn, parentColumn);
    }

    /** A reference field gives a BasedataProp, a GroupProp when the referenced entity is a tree (has longnumber). */
    @Override
    public IDataEntityProperty getProperty(String propertyName) {
        String refEntity = getRefEntity(propertyName);
        if (refEntity != null) {
            EntityType ref = EntityMetadataCache.getDataEntityType(refEntity);
            if (DB.columns(ref.getTableName()).containsKey("flongnumber")) {
                return new GroupProp(propertyName, refEntity);
            }
            return new BasedataProp(propertyName, refEntity);
        }
        return super.getProperty(propertyName);
    }
}
