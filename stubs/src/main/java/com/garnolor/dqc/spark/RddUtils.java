// Stand-in for the host platform: turns a Hadoop Configuration into a plain (serializable) map
// and back.
package com.garnolor.dqc.spark;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public final class RddUtils {

    private RddUtils() {
    }

    public static Map<String, String> conf2map(Configuration conf) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : conf) {
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    public static Configuration map2conf(Map<String, String> map) {
        Configuration conf = new Configuration(false);
        for (Map.Entry<String, String> e : map.entrySet()) {
            conf.set(e.getKey(), e.getValue());
        }
        return conf;
    }
}
