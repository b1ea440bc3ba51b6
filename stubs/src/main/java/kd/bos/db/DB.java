/*
 * Stand-in for the host platform's database access: every route runs on one H2 database whose
 * JDBC URL is the setting db.url (default: in memory). The host schema script
 * (kd/bos/db/host-schema.sql) runs on first use, then the host's seed data is written. Parameters bind by position; a leading
 * dialect comment is dropped. Inside a TX the thread's transaction connection is used.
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

import kd.bos.config.StandInSettings;
import kd.bos.db.tx.TX;
import kd.bos.metadata.dao.HostSeed;

public final class DB {

    private static final String URL = StandInSettings.get("db.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1");
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean initialised;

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
