/*
 * Stand-in for the host platform's transactions: one JDBC connection per transaction, bound to the
 * thread. required joins the thread's transaction or opens one; requiresNew suspends it and opens
 * another. The outermost handle's close commits, or rolls back once any handle marked rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public final class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final Connection connection;
    private int depth;
    private boolean rollback;

    private TX(Connection connection) {
        this.connection = connection;
    }

    public static TXHandle required() {
        return required("tx");
    }

    public static TXHandle required(String name) {
        TXHandle current = CURRENT.get();
        if (current != null) {
            current.tx().depth++;
            return current;
        }
        return begin(null);
    }

    public static TXHandle requiresNew() {
        return requiresNew("tx");
    }

    public static TXHandle requiresNew(String name) {
        return begin(CURRENT.get());
    }

    /** The connection of the thread's transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle current = CURRENT.get();
        return current == null ? null : current.tx().connection;
    }

    private static TXHandle begin(TXHandle suspended) {
        try {
            Connection c = DB.openConnection();
            c.setAutoCommit(false);
            TX tx = new TX(c);
            tx.depth = 1;
            TXHandle handle = new TXHandle(tx, suspended);
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot begin a transaction", e);
        }
    }

    void markRollback() {
        rollback = true;
    }

    static void end(TXHandle handle, TXHandle suspended) {
        TX tx = handle.tx();
        if (--tx.depth > 0) {
            return;
        }
        try (Connection c = tx.connection) {
            if (tx.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot end a transaction", e);
        } finally {
            if (suspended == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(suspended);
            }
        }
    }
}
