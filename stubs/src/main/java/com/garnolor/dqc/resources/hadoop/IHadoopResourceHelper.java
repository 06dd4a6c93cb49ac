// Stand-in for the host platform: what a resource kept on a Hadoop file system tells a job (its
// Hadoop path and the settings needed to reach it). Local resources do not adapt to it.
package com.garnolor.dqc.resources.hadoop;

import com.garnolor.dqc.commons.util.collections.IConfigStore;

public interface IHadoopResourceHelper {

    void updateConfiguration(IConfigStore conf);

    String getHadoopPath();
}
