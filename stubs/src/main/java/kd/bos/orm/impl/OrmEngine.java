// Stand-in for the host platform: the ORM under the service helpers (load, query, save, delete on H2 tables).
package kd.bos.orm.impl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tables and keys follow the entity metadata (see EntityMetadataCache). Loading gives whole objects (all fields,
 * entries, multi-basedata rows; references load when read). Filters and orders are turned into SQL with
 * LEFT JOINs for dotted names, so a query row and its filter see the same entry row.
 */
public class OrmEngine {

    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    // ---------------------------------------------------------------- reading

    /** Ids of the objects that pass the filters, in the given order, at most top (top <= 0: all). */
    private static List<Object> findIds(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        Sql sql = new Sql(type);
        String where = sql.where(filters);
        String order = sql.orderBy(orderBy);
        StringBuilder sb = new StringBuilder("SELECT t0.").append(type.getPkColumn());
        for (String c : sql.orderColumns) {
            sb.append(", ").append(c);
        }
        sb.append(" FROM ").append(sql.from()).append(where).append(order);
        Set<Object> ids = new LinkedHashSet<>();
        run(sb.toString(), sql.params, rs -> {
            while (rs.next() && (top <= 0 || ids.size() < top)) {
                ids.add(idOf(rs.getObject(1)));
            }
        });
        return new ArrayList<>(ids);
    }

    /** Whole objects by id, in the order of the ids; ids without a row are left out. */
    public static DynamicObject[] load(DynamicObjectType type, Collection<?> ids) {
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            Object k = idOf(id);
            if (k != null) {
                keys.add(k);
            }
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (Object[] row : loadRows(type, type.getPkColumn(), keys)) {
            DynamicObject o = (DynamicObject) row[1];
            byId.put(idOf(o.getPkValue()), o);
        }
        List<DynamicObject> result = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        for (Object k : keys) {
            DynamicObject o = byId.get(k);
            if (o != null && seen.add(k)) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Loads by filters; an order on an entry field ("entry.field asc") also orders the rows of that entry. */
    public static DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] objs = load(type, findIds(type, filters, orderBy, top));
        for (String[] o : parseOrder(orderBy)) {
            int dot = o[0].indexOf('.');
            if (dot > 0 && type.getChildType(o[0].substring(0, dot)) != null) {
                String entry = o[0].substring(0, dot);
                String field = o[0].substring(dot + 1);
                boolean desc = "desc".equals(o[1]);
                for (DynamicObject obj : objs) {
                    obj.getDynamicObjectCollection(entry).sort((a, b) -> {
                        int r = compare(a.get(field), b.get(field));
                        return desc ? -r : r;
                    });
                }
            }
        }
        return objs;
    }

    /** A referenced object by id: the loaded row, or an object holding only the id when there is no row. */
    public static DynamicObject loadRef(String entity, Object id) {
        Object key = idOf(id);
        if (key == null || (key instanceof Long && (Long) key == 0L)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] objs = load(type, Collections.singletonList(key));
        if (objs.length > 0) {
            return objs[0];
        }
        DynamicObject bare = new DynamicObject(type);
        bare.set("id", key);
        return bare;
    }

    /** Flat rows of the selected fields; a dotted field keeps its dotted name as the property name. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Sql sql = new Sql(type);
        List<String> fields = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (!f.trim().isEmpty()) {
                fields.add(f.trim());
                cols.add(sql.col(f.trim()));
            }
        }
        String where = sql.where(filters);
        String order = sql.orderBy(orderBy);
        String s = "SELECT " + String.join(", ", cols) + " FROM " + sql.from() + where + order
                + (top > 0 ? " FETCH FIRST " + top + " ROWS ONLY" : "");
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        run(s, sql.params, rs -> {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < fields.size(); i++) {
                    row.set(fields.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
        });
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Sql sql = new Sql(type);
        String where = sql.where(filters);
        boolean[] found = new boolean[1];
        run("SELECT 1 FROM " + sql.from() + where + " FETCH FIRST 1 ROWS ONLY", sql.params, rs -> found[0] = rs.next());
        return found[0];
    }

    // rows of a table whose link column is in the ids, with their entries: {link value, object}
    private static List<Object[]> loadRows(DynamicObjectType type, String linkColumn, List<Object> ids) {
        List<Object[]> rows = new ArrayList<>();
        if (ids.isEmpty()) {
            return rows;
        }
        Map<String, String> columns = type.columnMap();
        String pk = type.getPkColumn();
        String sql = "SELECT * FROM " + type.getTableName() + " WHERE " + linkColumn + " IN ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ") ORDER BY "
                + (columns.containsKey("seq") ? columns.get("seq") + ", " : "") + pk;
        run(sql, ids, rs -> {
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                Map<String, Object> values = o.getRawValues();
                if (type.isMulBasedata()) {
                    // a multi-basedata row reads id at 0 and the referenced object at 1
                    values.put("id", null);
                    values.put("fbasedataid", null);
                }
                for (Map.Entry<String, String> e : columns.entrySet()) {
                    values.put(e.getKey(), rs.getObject(e.getValue()));
                }
                rows.add(new Object[]{idOf(rs.getObject(linkColumn)), o});
            }
        });
        if (rows.isEmpty() || type.getChildren().isEmpty()) {
            return rows;
        }
        List<Object> myIds = new ArrayList<>();
        for (Object[] row : rows) {
            myIds.add(idOf(((DynamicObject) row[1]).getPkValue()));
        }
        for (Map.Entry<String, DynamicObjectType> child : type.getChildren().entrySet()) {
            DynamicObjectType ct = child.getValue();
            Map<Object, DynamicObjectCollection> byParent = new HashMap<>();
            for (Object[] row : rows) {
                DynamicObject o = (DynamicObject) row[1];
                DynamicObjectCollection coll = ct.isMulBasedata() ? new MulBasedataDynamicObjectCollection(ct)
                        : new DynamicObjectCollection(ct);
                o.getRawValues().put(child.getKey(), coll);
                byParent.put(idOf(o.getPkValue()), coll);
            }
            for (Object[] childRow : loadRows(ct, ct.getParentColumn(), myIds)) {
                DynamicObjectCollection coll = byParent.get(childRow[0]);
                if (coll != null) {
                    coll.add((DynamicObject) childRow[1]);
                }
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- writing

    /** Inserts new objects (id 0 or no row yet; a new id is set on them) and updates the others, with their entries. */
    public static void save(DynamicObject[] objs) {
        save(objs, false);
    }

    /** A save; an import (asGiven) keeps the modifier and modify time that its rows give. */
    public static void save(DynamicObject[] objs, boolean asGiven) {
        try (Connection c = DB.getConnection()) {
            c.setAutoCommit(false);
            try {
                for (DynamicObject o : objs) {
                    if (o != null) {
                        saveRow(c, o, o.getDataEntityType(), null, false, asGiven);
                    }
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new RuntimeException("save failed: " + e.getMessage(), e);
        }
    }

    private static void saveRow(Connection c, DynamicObject o, DynamicObjectType type, Object parentId,
                                boolean insertOnly, boolean asGiven) throws SQLException {
        String table = type.getTableName();
        String pk = type.getPkColumn();
        Object id = idOf(o.getPkValue());
        boolean insert;
        if (id == null || (id instanceof Long && (Long) id == 0L)) {
            id = DB.genLongId(table);
            o.set("id", id);
            insert = true;
        } else {
            insert = insertOnly || !rowExists(c, table, pk, id);
        }
        if (parentId == null) {
            stamp(o, type, insert, asGiven);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Map.Entry<String, Object> e : o.getRawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            String col = type.getColumn(e.getKey());
            if (col == null) {
                if (type.getChildType(e.getKey()) == null && WARNED.add(table + "." + e.getKey())) {
                    System.err.println("[orm] " + type.getName() + ": no column for field '" + e.getKey() + "' in " + table + ", not saved");
                }
                continue;
            }
            if (col.equals(pk)) {
                continue;
            }
            cols.add(col);
            vals.add(toDb(v, type.getColumnType(col)));
        }
        if (insert) {
            cols.add(0, pk);
            vals.add(0, id);
            if (type.getParentColumn() != null) {
                cols.add(1, type.getParentColumn());
                vals.add(1, parentId);
            }
            execute(c, "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", vals);
        } else if (!cols.isEmpty()) {
            vals.add(id);
            execute(c, "UPDATE " + table + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + pk + " = ?", vals);
        }
        for (Map.Entry<String, DynamicObjectType> child : type.getChildren().entrySet()) {
            Object v = o.getRawValues().get(child.getKey());
            if (!(v instanceof List)) {
                continue;
            }
            DynamicObjectType ct = child.getValue();
            deleteChildren(c, ct, Collections.singletonList(id));
            boolean hasSeq = ct.getColumn("seq") != null;
            int seq = 0;
            for (Object rowObj : (List<?>) v) {
                DynamicObject row = (DynamicObject) rowObj;
                seq++;
                if (hasSeq && row.getLong("seq") <= 0) {
                    row.set("seq", seq);
                }
                saveRow(c, row, ct, id, true, asGiven);
            }
        }
    }

    /** What the platform fills on a save, where the entity has the fields: creator and create time of a new row, modifier and modify time on each save. */
    private static void stamp(DynamicObject o, DynamicObjectType type, boolean insert, boolean asGiven) {
        long user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (insert) {
            stamp(o, type, "creator", user, false);
            stamp(o, type, "createtime", now, false);
        }
        stamp(o, type, "modifier", user, !asGiven && user != 0L);
        stamp(o, type, "modifytime", now, !asGiven);
    }

    private static void stamp(DynamicObject o, DynamicObjectType type, String field, Object value, boolean always) {
        if (type.getColumn(field) != null && (always || o.getRawValues().get(field) == null)) {
            o.set(field, value);
        }
    }

    /** Deletes the objects that pass the filters, with their entries; gives the number deleted. */
    public static int delete(MainEntityType type, QFilter[] filters) {
        List<Object> ids = findIds(type, filters, null, -1);
        if (ids.isEmpty()) {
            return 0;
        }
        try (Connection c = DB.getConnection()) {
            c.setAutoCommit(false);
            try {
                for (DynamicObjectType ct : type.getChildren().values()) {
                    deleteChildren(c, ct, ids);
                }
                int n = execute(c, "DELETE FROM " + type.getTableName() + " WHERE " + type.getPkColumn() + " IN ("
                        + String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids);
                c.commit();
                return n;
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new RuntimeException("delete failed: " + e.getMessage(), e);
        }
    }

    private static void deleteChildren(Connection c, DynamicObjectType type, List<Object> parentIds) throws SQLException {
        String in = " IN (" + String.join(",", Collections.nCopies(parentIds.size(), "?")) + ")";
        if (!type.getChildren().isEmpty()) {
            List<Object> ids = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT " + type.getPkColumn() + " FROM " + type.getTableName()
                    + " WHERE " + type.getParentColumn() + in)) {
                DB.bind(ps, parentIds.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(idOf(rs.getObject(1)));
                    }
                }
            }
            if (!ids.isEmpty()) {
                for (DynamicObjectType ct : type.getChildren().values()) {
                    deleteChildren(c, ct, ids);
                }
            }
        }
        execute(c, "DELETE FROM " + type.getTableName() + " WHERE " + type.getParentColumn() + in, parentIds);
    }

    private static boolean rowExists(Connection c, String table, String pk, Object id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + table + " WHERE " + pk + " = ?")) {
            DB.bind(ps, new Object[]{id});
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static int execute(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    // ---------------------------------------------------------------- values

    /** An id as a Long when it is a number (DynamicObjects give their pk), else as it is; null for null or "". */
    public static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return v;
    }

    private static Object toDb(Object v, int sqlType) {
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        } else if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        switch (sqlType) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
            case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
                if (v instanceof Boolean) {
                    return (Boolean) v ? "1" : "0";
                }
                return v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()).toString() : v.toString();
            case Types.TIMESTAMP: case Types.DATE: case Types.TIME: case Types.TIMESTAMP_WITH_TIMEZONE:
                if (v instanceof Number) {
                    return new Timestamp(((Number) v).longValue());
                }
                return v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()) : v;
            case Types.BOOLEAN: case Types.BIT:
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                if (v instanceof String) {
                    return "1".equals(((String) v).trim()) || "true".equalsIgnoreCase(((String) v).trim());
                }
                return v;
            case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.DECIMAL:
            case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1 : 0;
                }
                if (v instanceof String && ((String) v).trim().isEmpty()) {
                    return null;
                }
                return v instanceof Enum ? v.toString() : v;
            default:
                return v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()) : v;
        }
    }

    private static Object toParam(Object v) {
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy == null) {
            return orders;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                String dir = words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "asc";
                orders.add(new String[]{words[0], "desc".equals(dir) ? "desc" : "asc"});
            }
        }
        return orders;
    }

    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }

    private static void run(String sql, List<Object> params, RowReader reader) {
        try (Connection c = DB.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                reader.read(rs);
            }
        } catch (SQLException e) {
            throw new RuntimeException("query failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- SQL of filters and orders

    /** FROM, joins and parameters of one statement on a main entity (alias t0). */
    private static final class Sql {

        private final MainEntityType main;
        private final Map<String, String> aliases = new HashMap<>();
        private final Map<String, DynamicObjectType> types = new HashMap<>();
        private final StringBuilder joins = new StringBuilder();
        private final List<Object> params = new ArrayList<>();
        private final List<String> orderColumns = new ArrayList<>();

        Sql(MainEntityType main) {
            this.main = main;
            aliases.put("", "t0");
            types.put("", main);
        }

        String from() {
            return main.getTableName() + " t0" + joins;
        }

        /** alias.column of a field; each dotted step joins an entry, multi-basedata rows or a referenced table. */
        String col(String field) {
            List<String> segs = new ArrayList<>(Arrays.asList(field.trim().split("\\.")));
            String path = "";
            for (int i = 0; i < segs.size(); i++) {
                DynamicObjectType cur = types.get(path);
                String seg = segs.get(i);
                if (i == segs.size() - 1) {
                    String col = cur.getColumn(seg);
                    if (col != null) {
                        return aliases.get(path) + "." + col;
                    }
                    if (!cur.isMulBasedata() || cur.getChildType(seg) != null) {
                        throw new IllegalArgumentException(main.getName() + ": no field '" + field + "'");
                    }
                    // app.number: a field of the referenced object of a multi-basedata row
                    segs.add(i, "fbasedataid");
                    seg = "fbasedataid";
                }
                path = join(path, cur, seg, field);
            }
            throw new IllegalArgumentException(main.getName() + ": no field '" + field + "'");
        }

        private String join(String path, DynamicObjectType cur, String seg, String field) {
            String p = path + "." + DynamicObjectType.norm(seg);
            if (aliases.containsKey(p)) {
                return p;
            }
            String from = aliases.get(path);
            String a = "t" + aliases.size();
            DynamicObjectType child = cur.getChildType(seg);
            String refEntity = cur.getRefEntity(seg);
            if (child != null) {
                joins.append(" LEFT JOIN ").append(child.getTableName()).append(' ').append(a).append(" ON ")
                        .append(a).append('.').append(child.getParentColumn()).append(" = ")
                        .append(from).append('.').append(cur.getPkColumn());
                types.put(p, child);
            } else if (refEntity != null && cur.getColumn(seg) != null) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(refEntity);
                joins.append(" LEFT JOIN ").append(ref.getTableName()).append(' ').append(a).append(" ON ")
                        .append(a).append('.').append(ref.getPkColumn()).append(" = ")
                        .append(from).append('.').append(cur.getColumn(seg));
                types.put(p, ref);
            } else {
                throw new IllegalArgumentException(main.getName() + ": no entry or reference '" + seg + "' in '" + field + "'");
            }
            aliases.put(p, a);
            return p;
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        parts.add("(" + cond(f) + ")");
                    }
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        String orderBy(String orderBy) {
            List<String> parts = new ArrayList<>();
            for (String[] o : parseOrder(orderBy)) {
                String c = col(o[0]);
                orderColumns.add(c);
                parts.add(c + " " + o[1].toUpperCase(Locale.ROOT));
            }
            return parts.isEmpty() ? "" : " ORDER BY " + String.join(", ", parts);
        }

        private String cond(QFilter f) {
            String s = one(f);
            for (QFilter.QFilterNest nest : f.getNests()) {
                s = "(" + s + ") " + ("or".equalsIgnoreCase(nest.getOp()) ? "OR" : "AND") + " (" + cond(nest.getFilter()) + ")";
            }
            return s;
        }

        private String one(QFilter f) {
            String op = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            String col = col(f.getProperty());
            Object v = f.getValue();
            switch (op) {
                case "=": case ">": case ">=": case "<": case "<=":
                    params.add(toParam(v));
                    return col + " " + op + " ?";
                case "!=": case "<>":
                    params.add(toParam(v));
                    return col + " <> ?";
                case "like": case "not like":
                    params.add(toParam(v));
                    return col + " " + op.toUpperCase(Locale.ROOT) + " ?";
                case "ftlike":
                    params.add("%" + toParam(v) + "%");
                    return col + " LIKE ?";
                case "in": case "not in":
                    List<Object> values = values(v);
                    if (values.isEmpty()) {
                        return "in".equals(op) ? "1 = 0" : "1 = 1";
                    }
                    params.addAll(values);
                    return col + ("in".equals(op) ? " IN (" : " NOT IN (")
                            + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
                case "is null":
                    return col + " IS NULL";
                case "is not null":
                    return col + " IS NOT NULL";
                default:
                    throw new IllegalArgumentException("QFilter: operator not supported: " + f.getCP());
            }
        }

        private static List<Object> values(Object v) {
            List<Object> list = new ArrayList<>();
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    list.add(toParam(o));
                }
            } else if (v != null && v.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(v); i++) {
                    list.add(toParam(Array.get(v, i)));
                }
            } else if (v != null) {
                list.add(toParam(v));
            }
            return list;
        }
    }
}
