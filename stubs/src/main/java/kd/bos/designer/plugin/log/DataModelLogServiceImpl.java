/* Stand-in for the host platform's designer: writes one row of t_dm_pdmsubmitlog per submit. */
package kd.bos.designer.plugin.log;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DataModelLogServiceImpl implements DataModelLogService {

    @Override
    public void addDataModelLog(String modelId, String mdlCode, String submitter, String description) {
        DB.update(DBRoute.meta, "insert into t_dm_pdmsubmitlog (FMODELID, FMODELNUMBER, FSUBMITTER, FDESCRIPTION, FUSERID, "
                + "FSUBMITTIME) values (?, ?, ?, ?, ?, ?)", new Object[]{modelId, mdlCode, submitter, description,
                    RequestContext.get().getCurrUserId(), new Timestamp(System.currentTimeMillis())});
    }
}
