/* Stand-in for the host platform: developer portal checks; an admin passes, no lock is held, not an OEM environment. */
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class DevVerifyServiceHelper {

    private DevVerifyServiceHelper() {
    }

    public static boolean verifyPermission(String permission, String appId) {
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }

    public static boolean verifyPermission(String permission, String id, String kind) {
        return verifyPermission(permission, id);
    }

    /** A map {result: whether someone else holds the lock, username}; the stand-in keeps no locks. */
    public static Map<String, Object> verifyLock(String permission, String number) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", Boolean.FALSE);
        return map;
    }

    public static boolean isOEMEnv() {
        return false;
    }

    /** The apps the user may open: every app, for an admin. */
    public static Set<String> getPermissionAppByUser(long userId) {
        Set<String> ids = new LinkedHashSet<>();
        if (PermissionServiceHelper.isAdminUser(userId)) {
            DB.query(DBRoute.meta, "SELECT fid FROM t_meta_bizapp", rs -> {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
                return null;
            });
        }
        return ids;
    }
}
