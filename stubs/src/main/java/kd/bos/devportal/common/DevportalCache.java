/* Stand-in for the host platform: the developer portal's permission cache (the stand-in keeps none). */
package kd.bos.devportal.common;

public final class DevportalCache {

    private DevportalCache() {
    }

    public static void clearPermissionCloudUser(long userId) {
    }
}
