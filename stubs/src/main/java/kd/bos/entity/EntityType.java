// Stand-in for the host platform: the type of an entity or of one of its entries.
package kd.bos.entity;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, String tableName, String pkColumn, String parentColumn) {
        super(name, tableName, pkColumn, parentColumn);
    }

    /**
     * A reference field gives a BasedataProp, a GroupProp when the referenced entity is a tree (has longnumber);
     * other fields give null.
     */
    public IDataEntityProperty getProperty(String propertyName) {
        String refEntity = getRefEntity(propertyName);
        if (refEntity != null) {
            EntityType ref = EntityMetadataCache.getDataEntityType(refEntity);
            if (DB.columns(ref.getTableName()).containsKey("flongnumber")) {
                return new GroupProp(propertyName, refEntity);
            }
            return new BasedataProp(propertyName, refEntity);
        }
        return null;
    }

    /**
     * The fields of the entity's own table (entries not included), keyed like the columns ("id", then f<key>
     * without the f); the type comes from the column, a reference field gives a BasedataProp.
     */
    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> props = new ArrayList<>();
        for (Map.Entry<String, String> e : columnMap().entrySet()) {
            String refEntity = getRefEntity(e.getKey());
            if (refEntity != null) {
                props.add(new BasedataProp(e.getKey(), refEntity));
            } else {
                props.add(new DynamicProperty(e.getKey(), javaType(getColumnType(e.getValue()))));
            }
        }
        return props;
    }

    private static Class<?> javaType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return String.class;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.class;
            case Types.BIGINT:
                return Long.class;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return BigDecimal.class;
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.DATE:
                return java.sql.Date.class;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return java.sql.Timestamp.class;
            default:
                return Object.class;
        }
    }
}
