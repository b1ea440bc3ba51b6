/* Stand-in for the host platform: the platform's initial version is the major number of the setting platform.version. */
package kd.bos.servicehelper.portal;

import kd.bos.entity.DBVersion;

public final class InitailVersionServiceHelper {

    private InitailVersionServiceHelper() {
    }

    public static boolean isInitailVersion(int version) {
        return DBVersion.getVer().split("\\.")[0].trim().equals(String.valueOf(version));
    }
}
