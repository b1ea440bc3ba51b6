/* Stand-in for the host platform: the current developer (ISV), from the setting context.isv (default "demo"). */
package kd.bos.isv;

import kd.bos.config.StandInSettings;
import kd.bos.entity.ISVInfo;

public final class ISVService {

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(StandInSettings.get("context.isv", "demo"));
    }
}
