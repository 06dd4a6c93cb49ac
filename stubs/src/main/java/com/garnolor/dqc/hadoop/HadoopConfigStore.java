// Stand-in for the host platform: an IConfigStore kept in a Hadoop Configuration.
package com.garnolor.dqc.hadoop;

import com.garnolor.dqc.commons.util.collections.IConfigStore;

import org.apache.hadoop.conf.Configuration;

public class HadoopConfigStore implements IConfigStore {

    private final Configuration conf;

    public HadoopConfigStore(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public String getValue(String key) {
        return conf.get(key);
    }

    @Override
    public void setValue(String key, String value) {
        if (value == null)
            conf.unset(key);
        else
            conf.set(key, value);
    }
}
