// Stand-in for the host platform: the type of a DynamicObject (an entity, an entry or a query row).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.db.DB;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Field keys are compared in a normal form (lower case, '_' removed), so the key "words_tag" finds the column
 * "fwordstag" (or "fwords_tag"). The columns come from the table itself; the entity metadata adds the entries,
 * reference fields, multi-basedata fields and multi-language fields.
 */
public class DynamicObjectType {

    private final String name;
    private final String tableName;
    private final String pkColumn;
    private final String parentColumn;
    private boolean mulBasedata;
    private final Map<String, String> refs = new HashMap<>();
    private final Set<String> langs = new HashSet<>();
    private final Map<String, DynamicObjectType> children = new LinkedHashMap<>();
    private volatile Map<String, String> keyToColumn;

    /** A type without a table, such as a query row. */
    public DynamicObjectType(String name) {
        this(name, null, "fid", null);
    }

    public DynamicObjectType(String name, String tableName, String pkColumn, String parentColumn) {
        this.name = name;
        this.tableName = tableName;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public static String norm(String key) {
        return key == null ? null : key.trim().toLowerCase(Locale.ROOT).replace("_", "");
    }

    public String getName() {
        return name;
    }

    // ---- metadata used by the data layer stand-in ----

    public String getTableName() {
        return tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public boolean isMulBasedata() {
        return mulBasedata;
    }

    public void setMulBasedata(boolean mulBasedata) {
        this.mulBasedata = mulBasedata;
    }

    public void addRef(String key, String entity) {
        refs.put(norm(key), entity);
    }

    public void addLang(String key) {
        langs.add(norm(key));
    }

    public void addChild(String key, DynamicObjectType child) {
        children.put(norm(key), child);
    }

    /** Entity name of a reference field, or null. */
    public String getRefEntity(String key) {
        return refs.get(norm(key));
    }

    public boolean isLang(String key) {
        return langs.contains(norm(key));
    }

    /** Type of an entry, sub-entry or multi-basedata field, or null. */
    public DynamicObjectType getChildType(String key) {
        return children.get(norm(key));
    }

    /** Entries and multi-basedata fields by their normal key. */
    public Map<String, DynamicObjectType> getChildren() {
        return children;
    }

    /** Column of a field key, or null. "id" is the key column. */
    public String getColumn(String key) {
        return columnMap().get(norm(key));
    }

    /** Normal keys to columns, in table order, without the parent link column. */
    public Map<String, String> columnMap() {
        Map<String, String> m = keyToColumn;
        if (m == null) {
            m = new LinkedHashMap<>();
            if (tableName != null) {
                for (String col : DB.columns(tableName).keySet()) {
                    if (col.equals(parentColumn)) {
                        continue;
                    }
                    String key;
                    if (col.equals(pkColumn)) {
                        key = "id";
                    } else if (mulBasedata && col.equals("fbasedataid")) {
                        key = "fbasedataid";
                    } else {
                        key = norm(col.startsWith("f") ? col.substring(1) : col);
                    }
                    m.putIfAbsent(key, col);
                }
            }
            m = Collections.unmodifiableMap(m);
            if (!m.isEmpty()) {
                keyToColumn = m;
            }
        }
        return m;
    }

    /** java.sql.Types of a column (Types.OTHER when unknown). */
    public int getColumnType(String column) {
        Integer t = tableName == null ? null : DB.columns(tableName).get(column);
        return t == null ? java.sql.Types.OTHER : t;
    }

    @Override
    public String toString() {
        return name;
    }
}
