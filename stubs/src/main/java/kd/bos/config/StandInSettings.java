/*
 * Stand-in for the host platform's configuration: each setting is read from a Java system property
 * (-Dname=value) or else from the environment variable of the same name in upper case with dots
 * turned into underscores (gateway.port -> GATEWAY_PORT), else the default.
 */
package kd.bos.config;

public final class StandInSettings {

    private StandInSettings() {
    }

    public static String get(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
