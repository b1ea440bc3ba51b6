/*
 * Keeps a per-form edit lock in the meta_copilot_lock table so that one user at a time works on a
 * form through the copilot. acquireLock creates the table on first use and reads the form's
 * current row. It then inserts a new lock, takes over the lock when it belongs to the same user or
 * has expired, or reports who holds it. A unique index on the form keeps one row per form, so of
 * two users asking at once only one gets the lock. A lock lasts 30 minutes from the last acquire or
 * renew. releaseLock and renewLock only touch rows held by the given user, and they log failures
 * instead of throwing.
 */
package kd.bos.designer.ai.copilot.service;

import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.id.ID;

public class LockManager {

    private static final Logger LOG = Logger.getLogger(LockManager.class.getName());
    private static final DBRoute ROUTE = DBRoute.of("sys");
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes; the int product fits well within range
     * before it is widened to long.
     */
    private static final long LOCK_TIMEOUT_MS = 30 * 60 * 1000;
    /**
     * volatile, so the unsynchronized first check in ensureTable sees a true value set inside the
     * synchronized block by another thread.
     */
    private volatile boolean tableChecked = false;

    public MetaOpsResult.LockResult acquireLock(String formId, String userId) {
        // Runs before every operation so the table exists before the first query.
        ensureTable();
        try {
            // Times are stored as epoch milliseconds in BIGINT columns, and expiry is compared
            // against this same clock.
            final long now = System.currentTimeMillis();
            final long expireAt = now + LOCK_TIMEOUT_MS;

            // Check existing lock
            long[] existingRow = DB.query(ROUTE,
                    "SELECT fexpire_at FROM meta_copilot_lock WHERE fform_id = ?",
                    new Object[]{formId},
                    new ResultSetHandler<long[]>() {
                        @Override
                        public long[] handle(ResultSet rs) throws Exception {
                            // Returns the first row's expiry wrapped in a one-element array, or
                            // null when there is no row, so null means no lock.
                            if (rs.next()) {
                                return new long[]{rs.getLong("fexpire_at")};
                            }
                            return null;
                        }
                    });

            String currentHolder = null;
            // The holder is read in a second query, and only when a row was found.
            if (existingRow != null) {
                currentHolder = DB.query(ROUTE,
                        "SELECT flocked_by FROM meta_copilot_lock WHERE fform_id = ?",
                        new Object[]{formId},
                        new ResultSetHandler<String>() {
                            @Override
                            public String handle(ResultSet rs) throws Exception {
                                if (rs.next()) {
                                    return rs.getString("flocked_by");
                                }
                                return null;
                            }
                        });
            }

            boolean acquired = false;
            if (existingRow == null) {
                // No lock — acquire. The unique index on fform_id refuses the insert of a user who
                // was beaten to it, and that user is denied.
                long id = ID.genLongId();
                try {
                    DB.execute(ROUTE,
                            "INSERT INTO meta_copilot_lock (fid, fform_id, flocked_by, flocked_at, fexpire_at) VALUES (?, ?, ?, ?, ?)",
                            new Object[]{id, formId, userId, now, expireAt});
                    acquired = true;
                } catch (RuntimeException e) {
                    LOG.log(Level.INFO, "[LockManager] another user locked " + formId + " first", e);
                }
            } else {
                long currentExpire = existingRow[0];
                // The lock is taken over when the caller already holds it or when now is past the
                // stored expiry. For example, a lock expiring at 1,000 is free for a call at 1,001
                // but not for one at 1,000. A null userId throws here, and the catch below
                // rethrows it as RuntimeException.
                if (userId.equals(currentHolder) || now > currentExpire) {
                    // Same user or expired — reacquire, unless another user took the row over
                    // since it was read.
                    acquired = DB.update(ROUTE,
                            "UPDATE meta_copilot_lock SET flocked_by = ?, flocked_at = ?, fexpire_at = ? WHERE fform_id = ? AND (flocked_by = ? OR fexpire_at < ?)",
                            new Object[]{userId, now, expireAt, formId, userId, now}) > 0;
                }
            }

            if (acquired) {
                return MetaOpsResult.LockResult.acquired(expireAt);
            } else {
                // A denied result reports "unknown" when the holder could not be read, and 0 as
                // expiry when no row existed.
                return MetaOpsResult.LockResult.denied(
                        currentHolder != null ? currentHolder : "unknown",
                        existingRow != null ? existingRow[0] : 0);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[LockManager] acquireLock failed", e);
            throw new RuntimeException("Failed to acquire lock: " + e.getMessage(), e);
        }
    }

    public void releaseLock(String formId, String userId) {
        ensureTable();
        try {
            // The delete needs both the form and the user to match, so this method never removes
            // another user's lock. When no row matches, nothing happens.
            DB.execute(ROUTE,
                    "DELETE FROM meta_copilot_lock WHERE fform_id = ? AND flocked_by = ?",
                    new Object[]{formId, userId});
        } catch (Exception e) {
            // Failures are only logged. A lock left behind can be taken over by acquireLock once
            // its expiry has passed.
            LOG.log(Level.SEVERE, "[LockManager] releaseLock failed", e);
            // Don't throw — lock will expire on its own
        }
    }

    public void renewLock(String formId, String userId) {
        ensureTable();
        try {
            // Pushes expiry to 30 minutes from now, but only on the caller's own row. Renewing
            // someone else's lock, or a lock that does not exist, changes nothing.
            long expireAt = System.currentTimeMillis() + LOCK_TIMEOUT_MS;
            DB.execute(ROUTE,
                    "UPDATE meta_copilot_lock SET fexpire_at = ? WHERE fform_id = ? AND flocked_by = ?",
                    new Object[]{expireAt, formId, userId});
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[LockManager] renewLock failed", e);
        }
    }

    private void ensureTable() {
        if (tableChecked) return;
        synchronized (this) {
            if (tableChecked) return;
            try {
                // IF NOT EXISTS lets these statements run again without changing anything. The
                // columns match those used by the queries above.
                DB.execute(ROUTE,
                        "/*dialect*/CREATE TABLE IF NOT EXISTS meta_copilot_lock (fid BIGINT PRIMARY KEY, fform_id VARCHAR(64) NOT NULL, flocked_by VARCHAR(64) NOT NULL, flocked_at BIGINT NOT NULL, fexpire_at BIGINT NOT NULL)");
                DB.execute(ROUTE,
                        "/*dialect*/CREATE UNIQUE INDEX IF NOT EXISTS idx_meta_copilot_lock_form ON meta_copilot_lock (fform_id)");
                tableChecked = true;
            } catch (Exception e) {
                // Table may already exist — ignore errors
                LOG.log(Level.WARNING, "[LockManager] Table creation skipped or failed", e);
                // The flag is set even after an error, so each instance tries table creation at
                // most once.
                tableChecked = true;
            }
        }
    }
}
