/* Stand-in for the host platform's system parameters: a parameter is the setting of the same name. */
package kd.bos.servicehelper.sys;

import kd.bos.config.StandInSettings;

public final class SystemPropertyServiceHelper {

    private SystemPropertyServiceHelper() {
    }

    public static String getProperty(String key) {
        return StandInSettings.get(key, null);
    }
}
