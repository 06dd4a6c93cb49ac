// Stand-in for the host platform: the launcher's settings as a config store over
// java.util.Properties.
package com.garnolor.dqc.commons.util.collections;

import java.util.Properties;

public class PropertiesFile implements IConfigStore {

    private final Properties props = new Properties();

    @Override
    public String getValue(String key) {
        return props.getProperty(key);
    }

    @Override
    public void setValue(String key, String value) {
        props.setProperty(key, value);
    }
}
