// Stand-in for the host platform: the work a Hadoop launcher starts once its configuration is
// ready.
package com.garnolor.dqc.hadoop.launcher;

import org.apache.hadoop.conf.Configuration;

public abstract class HadoopRunnable {

    /**
     * @return the exit status
     */
    protected abstract int execute(Configuration conf) throws Exception;
}
