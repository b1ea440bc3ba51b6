/*
 * Stand-in for the host platform's database access: every route runs on one H2 database whose
 * JDBC URL is the setting db.url (default: in memory). The host schema script
 * (kd/bos/db/host-schema.sql) runs on first use, then the host's seed data is written. Parameters bind by position; a leading
 * dialect comment is dropped. Inside a TX the thread's transaction connection is used. H2 has no
 * PostgreSQL upsert (INSERT ... ON CONFLICT (key) DO UPDATE SET ...), so that one statement form
 * runs as the standard MERGE that does the same, its parameters keeping their order.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.config.StandInSettings;
import kd.bos.db.tx.TX;
import kd.bos.metadata.dao.HostSeed;

public final class DB {

    private static final String URL = StandInSettings.get("db.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1");
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean initialised;
    private static final Pattern UPSERT = Pattern.compile(
            "(?is)INSERT\\s+INTO\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*VALUES\\s*\\((.*)\\)\\s*ON\\s+CONFLICT\\s*\\(([^)]*)\\)\\s*DO\\s+UPDATE\\s+SET\\s+(.*)");

    private DB() {
    }

    /** A new connection on the one database, after the host schema has been created. */
    public static Connection openConnection() throws SQLException {
        Connection c = DriverManager.getConnection(URL, "sa", "");
        if (!initialised) {
            initSchema(c);
        }
        return c;
    }

    private static synchronized void initSchema(Connection c) throws SQLException {
        if (initialised) {
            return;
        }
        try (InputStream in = DB.class.getResourceAsStream("host-schema.sql"); Statement st = c.createStatement()) {
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException("cannot read the host schema", e);
        }
        initialised = true;
        HostSeed.seed();
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) null, handler);
    }

    public static <T> T query(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, values(params), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, (Object[]) null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, params, PreparedStatement::execute);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, params, PreparedStatement::executeUpdate);
    }

    /** The product name of the database behind the route (the one H2 database for every route). */
    public static String getDBType(DBRoute route) {
        try (Connection c = openConnection()) {
            return c.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the database type: " + e.getMessage(), e);
        }
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    private interface Work<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    private static <T> T run(String sql, Object[] params, Work<T> work) {
        String text = sql.trim();
        if (text.startsWith("/*dialect*/")) {
            text = text.substring("/*dialect*/".length());
        }
        text = upsertAsMerge(text);
        Connection inTx = TX.currentConnection();
        try {
            Connection c = inTx != null ? inTx : openConnection();
            try (PreparedStatement ps = c.prepareStatement(text)) {
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                }
                return work.run(ps);
            } finally {
                if (inTx == null) {
                    c.close();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + text + " : " + e.getMessage(), e);
        }
    }

    // INSERT INTO t (c...) VALUES (v...) ON CONFLICT (k...) DO UPDATE SET a...  becomes
    // MERGE INTO t USING (VALUES (v...)) s (c...) ON t.k = s.k ... WHEN MATCHED THEN UPDATE SET a...
    // WHEN NOT MATCHED THEN INSERT (c...) VALUES (s.c...): the values' and the SET's parameters
    // come in the same order as before.
    private static String upsertAsMerge(String sql) {
        Matcher m = UPSERT.matcher(sql.trim());
        if (!m.matches()) {
            return sql;
        }
        String[] cols = m.group(2).split("\\s*,\\s*");
        StringBuilder on = new StringBuilder();
        for (String key : m.group(4).split("\\s*,\\s*")) {
            on.append(on.length() == 0 ? "" : " AND ").append("t.").append(key.trim()).append(" = s.").append(key.trim());
        }
        StringBuilder source = new StringBuilder();
        for (String col : cols) {
            source.append(source.length() == 0 ? "" : ", ").append("s.").append(col.trim());
        }
        return "MERGE INTO " + m.group(1) + " t USING (VALUES (" + m.group(3) + ")) s (" + m.group(2).trim() + ") ON " + on
                + " WHEN MATCHED THEN UPDATE SET " + m.group(5) + " WHEN NOT MATCHED THEN INSERT (" + m.group(2).trim()
                + ") VALUES (" + source + ")";
    }

    private static Object[] values(kd.bos.dataentity.SqlParameter[] params) {
        if (params == null) {
            return null;
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return values;
    }
}
