/*
 * Records each applied batch of MetaOps as a row in the meta_copilot_oplog table, reads a form's
 * rows back newest-first, and undoes recent batches by replaying their stored reverse operations
 * through a MetaOpsEngine. Every public path reaches ensureTable first, which tries once per
 * instance to create the table and never retries afterwards, even after a failure. saveLog writes
 * rows with status success. rollbackTo reads them through getHistory, applies their reverse ops
 * from the highest seq down, and switches each undone row to rolled_back through markRolledBack so
 * later rollbacks skip it. Database and JSON errors are logged rather than thrown, so callers
 * never see a failure from saving, reading or marking.
 */
package kd.bos.designer.ai.copilot.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.ai.copilot.engine.MetaOpsEngine;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.OperationLog;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.id.ID;

/**
 * Snapshot and log service for MetaOps operations.
 * Persists operation logs, retrieves history, and supports rollback.
 */
public class SnapshotService {

    private static final Logger LOG = Logger.getLogger(SnapshotService.class.getName());
    /**
     * Every statement in this class, including the table creation, runs on this single route, so
     * the log table and its reads and writes all share one database.
     */
    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * Writes ops and reverse ops to JSON in saveLog and reads reverse ops back in rollbackTo, so
     * both directions must agree on how MetaOp is serialized.
     */
    private final ObjectMapper objectMapper;

    /** Whether the oplog table has been checked/created by this instance. */
    private volatile boolean tableChecked = false;

    public SnapshotService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Save an operation log entry.
     *
     * @param session the current session context
     * @param ops     the executed operations
     * @param result  the apply result containing reverse ops and the before snapshot
     */
    public void saveLog(SessionContext session, List<MetaOp> ops, MetaOpsResult.ApplyResult result) {
        ensureTable();
        try {
            long id = ID.genLongId();
            // The sequence number is drawn before serialization and the insert, so if either of
            // those fails, that number is used up with no row written for it.
            int seq = session.nextSeq();
            String opsJson = objectMapper.writeValueAsString(ops);
            // A null reverse-op list is stored as an empty JSON array, so rollbackTo later parses
            // an empty list instead of failing on null.
            String reverseJson = result.getReverseOps() != null
                    ? objectMapper.writeValueAsString(result.getReverseOps()) : "[]";
            String beforeSnapshot = result.getBeforeSnapshot() != null ? result.getBeforeSnapshot() : "";
            String summary = buildSummary(ops);

            // Operator id is always stored as 0, the timestamp is epoch milliseconds, and the
            // status always starts as success, which makes every new row eligible for rollbackTo.
            DB.execute(ROUTE,
                    "INSERT INTO meta_copilot_oplog "
                    + "(fid, fform_id, fseq, fsession_id, fops_json, freverse_ops_json, "
                    + "fbefore_snapshot, foperator_id, foperated_at, fstatus, fsummary) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{id, session.getFormId(), seq, session.getSessionId(),
                            opsJson, reverseJson, beforeSnapshot, 0L,
                            System.currentTimeMillis(),
                            OperationLog.Status.success.name(), summary});
        } catch (Exception e) {
            // Swallowing the error means a lost log entry is invisible to the caller, and that
            // batch can never be rolled back.
            LOG.log(Level.SEVERE, "[SnapshotService] saveLog failed", e);
        }
    }

    /**
     * Get operation history for a form, ordered by sequence descending.
     *
     * @param formId the form ID
     * @return list of operation log entries
     */
    public List<OperationLog> getHistory(String formId) {
        ensureTable();
        try {
            // The descending fseq order matters: rollbackTo depends on it to undo the newest
            // batches first.
            return DB.query(ROUTE,
                    "SELECT fid, fform_id, fseq, fsession_id, fops_json, freverse_ops_json, "
                    + "fbefore_snapshot, foperator_id, foperated_at, fstatus, fsummary "
                    + "FROM meta_copilot_oplog WHERE fform_id = ? ORDER BY fseq DESC",
                    new Object[]{formId},
                    new ResultSetHandler<List<OperationLog>>() {
                        @Override
                        public List<OperationLog> handle(ResultSet rs) throws Exception {
                            // A form with no rows yields an empty list, not null.
                            List<OperationLog> logs = new ArrayList<OperationLog>();
                            while (rs.next()) {
                                OperationLog log = new OperationLog();
                                log.setId(rs.getLong("fid"));
                                log.setFormId(rs.getString("fform_id"));
                                log.setSeq(rs.getInt("fseq"));
                                log.setSessionId(rs.getString("fsession_id"));
                                log.setOpsJson(rs.getString("fops_json"));
                                log.setReverseOpsJson(rs.getString("freverse_ops_json"));
                                log.setBeforeSnapshot(rs.getString("fbefore_snapshot"));
                                log.setOperatorId(rs.getLong("foperator_id"));
                                log.setOperatedAt(rs.getLong("foperated_at"));
                                // A null or unrecognized status string makes valueOf throw, and
                                // the catch maps it to success, so such rows are still treated as
                                // rollback candidates.
                                String statusStr = rs.getString("fstatus");
                                try {
                                    log.setStatus(OperationLog.Status.valueOf(statusStr));
                                } catch (Exception ex) {
                                    log.setStatus(OperationLog.Status.success);
                                }
                                log.setSummary(rs.getString("fsummary"));
                                logs.add(log);
                            }
                            return logs;
                        }
                    });
        } catch (Exception e) {
            // On failure an empty list is returned, which looks the same as having no history;
            // rollbackTo then does nothing.
            LOG.log(Level.SEVERE, "[SnapshotService] getHistory failed", e);
            return new ArrayList<OperationLog>();
        }
    }

    /**
     * Rollback to a target sequence number by executing reverse operations
     * for all sequences greater than targetSeq, in reverse order.
     *
     * @param session   the current session context
     * @param targetSeq the target sequence number (rollback to this state)
     * @param engine    the MetaOpsEngine to execute reverse operations
     */
    public void rollbackTo(SessionContext session, int targetSeq, MetaOpsEngine engine) {
        // Example: rows with seq 5, 4 and 3, all success, and targetSeq 3 lead to undoing 5 and
        // then 4, while row 3 and anything below it stay applied.
        List<OperationLog> logs = getHistory(session.getFormId());
        // Filter logs with seq > targetSeq that are in success state, ordered by seq DESC
        List<OperationLog> toRollback = new ArrayList<OperationLog>();
        for (OperationLog log : logs) {
            // Rows already marked rolled_back are skipped, so repeating the same rollback does not
            // apply their reverse ops twice.
            if (log.getSeq() > targetSeq && log.getStatus() == OperationLog.Status.success) {
                toRollback.add(log);
            }
        }
        // Already ordered by seq DESC from getHistory

        for (OperationLog log : toRollback) {
            try {
                // Parse reverse ops
                List<MetaOp> reverseOps = objectMapper.readValue(
                        log.getReverseOpsJson(),
                        objectMapper.getTypeFactory().constructCollectionType(List.class, MetaOp.class));

                // Execute reverse operations
                MetaOpsResult.ApplyResult result = engine.apply(reverseOps, session);

                // On success the row is marked before moving to the next lower seq. On failure the
                // loop stops, leaving the higher seqs already undone and marked, and the lower
                // ones untouched.
                if (result.isSuccess()) {
                    // Mark as rolled_back
                    markRolledBack(log.getId());
                } else {
                    LOG.warning("[SnapshotService] Rollback of seq " + log.getSeq()
                            + " failed: " + result.getError());
                    break; // stop rollback on first failure
                }
            } catch (Exception e) {
                // A JSON parse error or an exception from the engine also ends the whole rollback
                // at this seq, just as a failed result does.
                LOG.log(Level.SEVERE, "[SnapshotService] Rollback failed at seq " + log.getSeq(), e);
                break;
            }
        }
    }

    /**
     * Mark an operation log entry as rolled_back.
     *
     * @param logId the operation log ID
     */
    private void markRolledBack(long logId) {
        try {
            // If this update fails, the row stays success even though its reverse ops were
            // applied, and a later rollbackTo would apply them again.
            DB.execute(ROUTE,
                    "UPDATE meta_copilot_oplog SET fstatus = ? WHERE fid = ?",
                    new Object[]{OperationLog.Status.rolled_back.name(), logId});
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[SnapshotService] markRolledBack failed", e);
        }
    }

    /**
     * Build a human-readable summary from a list of MetaOps.
     */
    private String buildSummary(List<MetaOp> ops) {
        // Null and empty input share one fixed placeholder text.
        if (ops == null || ops.isEmpty()) {
            return "(no operations)";
        }
        StringBuilder sb = new StringBuilder();
        for (MetaOp op : ops) {
            // The separator goes before every entry except the first.
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(op.getOp());
            // An op without a target contributes only its op name.
            if (op.getTarget() != null) {
                sb.append(" ").append(op.getTarget().getElementType());
                sb.append(" ").append(op.getTarget().getValue());
            }
            // The length check runs after each entry is appended, so the result can pass 200
            // characters by one whole entry plus the three-character marker.
            if (sb.length() > 200) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Ensure the meta_copilot_oplog table exists.
     */
    private void ensureTable() {
        // Fast path on the volatile flag; the second check inside the lock stops two threads that
        // both passed this line from each running the DDL.
        if (tableChecked) {
            return;
        }
        synchronized (this) {
            if (tableChecked) {
                return;
            }
            try {
                // IF NOT EXISTS makes this a no-op when the table is already present, so running
                // it once per new SnapshotService instance is harmless.
                DB.execute(ROUTE,
                        "/*dialect*/CREATE TABLE IF NOT EXISTS meta_copilot_oplog ("
                        + "fid BIGINT PRIMARY KEY, "
                        + "fform_id VARCHAR(64) NOT NULL, "
                        + "fseq INT NOT NULL, "
                        + "fsession_id VARCHAR(64) NOT NULL, "
                        + "fops_json TEXT, "
                        + "freverse_ops_json TEXT, "
                        + "fbefore_snapshot TEXT, "
                        + "foperator_id BIGINT NOT NULL, "
                        + "foperated_at BIGINT NOT NULL, "
                        + "fstatus VARCHAR(20) NOT NULL, "
                        + "fsummary VARCHAR(500)"
                        + ")");
                tableChecked = true;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "[SnapshotService] Table creation skipped", e);
                // The flag is set even after a failure, so later calls never retry the creation,
                // and any missing table then shows up as logged errors in the individual
                // statements.
                tableChecked = true; // avoid retrying on every call
            }
        }
    }
}
