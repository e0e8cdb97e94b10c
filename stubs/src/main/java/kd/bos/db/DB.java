// Stand-in for the host platform: the database, one H2 database for every route.
package kd.bos.db;

import org.h2.jdbcx.JdbcConnectionPool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens the H2 database named by the system property gai.db.url (default: in memory) on first use and runs
 * host/schema.sql then gai/schema.sql from the classpath once. The given SQL runs unchanged.
 */
public class DB {

    private static final String DEFAULT_URL = "jdbc:h2:mem:gai;DB_CLOSE_DELAY=-1";
    private static final String[] SCHEMAS = {"host/schema.sql", "gai/schema.sql"};

    private static volatile JdbcConnectionPool pool;
    private static final Map<String, Map<String, Integer>> COLUMNS = new ConcurrentHashMap<>();

    /** Opens the database and runs the schema files, once. */
    public static void boot() {
        if (pool != null) {
            return;
        }
        synchronized (DB.class) {
            if (pool != null) {
                return;
            }
            String url = System.getProperty("gai.db.url", DEFAULT_URL);
            JdbcConnectionPool p = JdbcConnectionPool.create(url, "sa", "");
            p.setMaxConnections(64);
            try (Connection c = p.getConnection(); Statement st = c.createStatement()) {
                for (String schema : SCHEMAS) {
                    if (DB.class.getClassLoader().getResource(schema) != null) {
                        st.execute("RUNSCRIPT FROM 'classpath:/" + schema + "' CHARSET 'UTF-8'");
                    }
                }
            } catch (SQLException e) {
                p.dispose();
                throw new RuntimeException("database boot failed: " + e.getMessage(), e);
            }
            pool = p;
        }
    }

    public static Connection getConnection() throws SQLException {
        boot();
        return pool.getConnection();
    }

    /** One id generator for the whole stand-in (kd.bos.id.ID). */
    public static long genLongId(String tableName) {
        return kd.bos.id.ID.genLongId();
    }

    public static int update(DBRoute route, String sql, Object... params) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("DB.update failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /** Runs one statement once per parameter row, as one JDBC batch. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException("DB.executeBatch failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("DB.query failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    /** Columns of a table (lower case, in table order) with their java.sql.Types; empty when no such table. */
    public static Map<String, Integer> columns(String table) {
        String key = table.toLowerCase(Locale.ROOT);
        Map<String, Integer> cols = COLUMNS.get(key);
        if (cols != null) {
            return cols;
        }
        cols = new LinkedHashMap<>();
        try (Connection c = getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    cols.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getInt("DATA_TYPE"));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        cols = Collections.unmodifiableMap(cols);
        if (!cols.isEmpty()) {
            COLUMNS.put(key, cols);
        }
        return cols;
    }
}
