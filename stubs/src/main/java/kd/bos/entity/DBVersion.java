/* Stand-in for the host platform: the platform version, from the setting platform.version. */
package kd.bos.entity;

import kd.bos.config.StandInSettings;

public final class DBVersion {

    private DBVersion() {
    }

    public static String getVer() {
        return StandInSettings.get("platform.version", "1.0.0");
    }
}
