/* Stand-in for the host platform: templates a pure-platform deployment hides (the setting env.mobileTplBlackList, comma-separated numbers). */
package kd.bos.entity.pureplatform;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.config.StandInSettings;

public final class PurePlatformBlackList {

    private PurePlatformBlackList() {
    }

    public static Set<String> getMobileTplBlackList() {
        return new LinkedHashSet<>(Arrays.asList(StandInSettings.get("env.mobileTplBlackList", "").split(",")));
    }
}
