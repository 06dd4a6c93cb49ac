// Stand-in for the host platform: Hadoop configuration helpers.
package com.garnolor.dqc.hadoop;

import com.garnolor.dqc.hadoop.launcher.HadoopProperties;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public final class HadoopConfigUtils {

    /** Most executors a launch may use (0 or unset = no limit). */
    public static final String KEY_CLUSTER_EXEC_LIMIT = "dqc.cluster.executors.limit";

    private HadoopConfigUtils() {
    }

    public static String makeKey(String name, Class<?> owner) {
        return owner.getName() + "." + name;
    }

    /**
     * @return a configuration with Hadoop's defaults and the Hadoop settings of the properties
     */
    public static Configuration setupEnv(HadoopProperties hp) {
        Configuration conf = new Configuration();
        for (Map.Entry<String, String> e : hp.getHadoopProperties().entrySet()) {
            conf.set(e.getKey(), e.getValue());
        }
        return conf;
    }

    public static int getClusterExecLimit(Configuration conf) {
        return conf.getInt(KEY_CLUSTER_EXEC_LIMIT, 0);
    }
}
