// Stand-in for the host platform: a setting is read from the system properties, then from the
// environment variables (same name), then the default is used.
package com.garnolor.dqc.commons.runtime;

public class RuntimeProperties {

    public static String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value != null ? value : defaultValue;
    }

    public static int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key, null);
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key, null);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }
}
