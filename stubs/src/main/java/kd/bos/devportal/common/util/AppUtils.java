/* Stand-in for the host platform: developer portal app helpers over the stored apps. */
package kd.bos.devportal.common.util;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AppUtils {

    private static final Log LOG = LogFactory.getLog(AppUtils.class);

    /** Whether the app belongs to the current developer (its ISV is blank or the current one). */
    public static boolean checkResourceBelongsToCurDeveloper(String appId) {
        String isv = DB.query(DBRoute.meta, "SELECT fisv FROM t_meta_bizapp WHERE fid = ?", new Object[]{appId},
                rs -> rs.next() ? rs.getString(1) : null);
        return DevportalUtil.checkIsvPermission(isv);
    }

    /** Whether the user may use the page of the given permission item: an admin may. */
    public static boolean checkPagePermission(String formNumber, String permItemId) {
        return kd.bos.servicehelper.permission.PermissionServiceHelper.isAdminUser(
                kd.bos.context.RequestContext.get().getCurrUserId());
    }

    /** The current developer's ISV id (the setting context.isv). */
    public static String getDeveloperInfo() {
        return ISVService.getISVInfo().getId();
    }

    /** Writes an operation to the program's log. */
    public static void addOpLog(String entity, String opKey, String form, String appId, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDesc, String... args) {
        LOG.info("operation {} on {}: {}", opName.loadKDString(), entity, opDesc.loadKDString());
    }
}
