/* Stand-in for the host platform's designer: the operation log of the data-model forms (t_dm_oplog). */
package kd.bos.designer.utils;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class DataModelUtils {

    private DataModelUtils() {
    }

    public static void addLog(String formNumber, String opName, String opDesc) {
        DB.update(DBRoute.log, "insert into t_dm_oplog (FFORMNUMBER, FOPNAME, FOPDESC, FUSERID, FOPTIME) values (?, ?, ?, ?, ?)",
                new Object[]{formNumber, opName, opDesc, RequestContext.get().getCurrUserId(),
                    new Timestamp(System.currentTimeMillis())});
    }
}
