// Stand-in for the host platform: a Hadoop program on the client, configured from a Hadoop
// properties file.
package com.garnolor.dqc.hadoop.launcher;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.hadoop.HadoopConfigUtils;

import org.apache.hadoop.conf.Configuration;

public abstract class HadoopLocalMain extends HadoopMain {

    protected final HadoopProperties hadoopProperties;

    protected HadoopLocalMain(ILogger logger, HadoopProperties hadoopProperties) {
        super(logger);
        this.hadoopProperties = hadoopProperties;
    }

    @Override
    protected Configuration obtainConfiguration(String[] args) {
        return HadoopConfigUtils.setupEnv(hadoopProperties);
    }
}
