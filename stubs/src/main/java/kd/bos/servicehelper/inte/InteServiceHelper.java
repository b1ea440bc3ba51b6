/* Stand-in for the host platform: internationalisation; the default language is the setting context.lang. */
package kd.bos.servicehelper.inte;

import kd.bos.config.StandInSettings;

public final class InteServiceHelper {

    private InteServiceHelper() {
    }

    public static String getDefaultLangNumber() {
        return StandInSettings.get("context.lang", "zh_CN");
    }
}
