// Stand-in for the host platform: a data object (entity row, entry row or query row) of a DynamicObjectType.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmEngine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values are kept by normal key (see DynamicObjectType.norm). A reference field holds an id or a DynamicObject;
 * reading it gives the referenced object, loaded on first read. Entries are DynamicObjectCollections.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * In this stub the primary key is always read from the "id" value, while the platform's
     * DynamicObject reads whichever primary-key property its type declares.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        String k = DynamicObjectType.norm(key);
        DynamicObjectType child = type.getChildType(k);
        if (child != null) {
            return getDynamicObjectCollection(key);
        }
        if (!values.containsKey(k) && key.endsWith("_id")) {
            // "xxx_id" of a reference field is the referenced id
            String base = DynamicObjectType.norm(key.substring(0, key.length() - 3));
            if (type.getRefEntity(base) != null) {
                return OrmEngine.idOf(values.get(base));
            }
        }
        Object v = values.get(k);
        String refEntity = type.getRefEntity(k);
        if (refEntity != null && v != null && !(v instanceof DynamicObject)) {
            v = OrmEngine.loadRef(refEntity, v);
            values.put(k, v);
        } else if (type.isLang(k) && !(v instanceof ILocaleString)) {
            v = new LocaleString(v == null ? null : v.toString());
        }
        return v;
    }

    /** The value at a position, in the order the properties were first set (the select order of a query row). */
    public Object get(int index) {
        // Positions here follow the order in which values were first set, while the platform
        // indexes the properties declared by the object's type.
        List<String> keys = new ArrayList<>(values.keySet());
        return get(keys.get(index));
    }

    public void set(String key, Object value) {
        String k = DynamicObjectType.norm(key);
        if (!values.containsKey(k) && key.endsWith("_id") && type.getColumn(k) == null) {
            String base = DynamicObjectType.norm(key.substring(0, key.length() - 3));
            if (type.getRefEntity(base) != null) {
                k = base;
            }
        }
        values.put(k, value);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    public ILocaleString getLocaleString(String key) {
        Object v = get(key);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        String k = DynamicObjectType.norm(key);
        Object v = values.get(k);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType child = type.getChildType(k);
        DynamicObjectCollection coll;
        if (child != null && child.isMulBasedata()) {
            coll = new MulBasedataDynamicObjectCollection(child);
        } else {
            coll = new DynamicObjectCollection(child == null ? new DynamicObjectType(key) : child);
        }
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                coll.add((DynamicObject) o);
            }
        }
        values.put(k, coll);
        return coll;
    }

    /** The values as they are held (normal keys, no reference loading); used by the data layer. */
    public Map<String, Object> getRawValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
