/* Stand-in for the host platform: deployment configuration; a pure-platform deployment when the setting env.purePlatform is true. */
package kd.bos.config;

public final class EnvConfigurationUtil {

    private EnvConfigurationUtil() {
    }

    public static boolean isPurePlatform() {
        return Boolean.parseBoolean(StandInSettings.get("env.purePlatform", "false"));
    }
}
