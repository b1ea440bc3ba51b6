/* Stand-in for the host platform: permissions. The admin users are those of the setting context.adminUsers (default: the configured user). */
package kd.bos.servicehelper.permission;

import java.util.Arrays;

import kd.bos.config.StandInSettings;
import kd.bos.context.RequestContext;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        String admins = StandInSettings.get("context.adminUsers", RequestContext.get().getUserId());
        return Arrays.asList(admins.split(",")).contains(String.valueOf(userId));
    }
}
