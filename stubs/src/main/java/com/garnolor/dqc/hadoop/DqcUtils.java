// Stand-in for the host platform: hands the client's environment (working folder) to the cluster
// side through the configuration. No licence file is ever effective, so there is none to hand on.
package com.garnolor.dqc.hadoop;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import org.apache.hadoop.conf.Configuration;

public final class DqcUtils {

    public static final String KEY_CLIENT_DIR = "dqc.env.client.dir";

    private DqcUtils() {
    }

    public static void setupEnv(Configuration conf, ILogger logger) {
        conf.set(KEY_CLIENT_DIR, System.getProperty("user.dir"));
    }

    public static void loadEnv(Configuration conf, ILogger logger) {
        String dir = conf.get(KEY_CLIENT_DIR);
        if (dir != null)
            logger.info("Client environment: " + dir);
    }

    public static void saveLicenseFiles(Configuration conf) {
    }
}
