/*
 * Stand-in for the host platform: the environment kind. A development environment unless the
 * setting env.type says "production" or "deploying".
 */
package kd.bos.metadata.devportal;

import kd.bos.config.StandInSettings;

public final class EnvTypeHelper {

    private EnvTypeHelper() {
    }

    public static boolean isProductEnv() {
        return "production".equals(StandInSettings.get("env.type", "development"));
    }

    public static boolean isDeploying() {
        return "deploying".equals(StandInSettings.get("env.type", "development"));
    }
}
