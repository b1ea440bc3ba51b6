/* Stand-in for the host platform: developer portal permissions; the configured user is an admin. */
package kd.bos.devportal.util;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.context.RequestContext;

public final class DevportalPermissionUtils {

    private DevportalPermissionUtils() {
    }

    public static boolean isDevportalViewPermission(String permItemId) {
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }
}
