// Stand-in for the host platform: adds to a dependency collector what a runtime configuration
// needs on the machine that runs the plans. The runtime configuration of this stand-in names no
// file to ship (data sources are JDBC URLs, path variables name folders), so nothing is added.
package com.garnolor.dqc.hadoop.plan;

import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;

public class DependencyDeploy {

    public DependencyDeploy(ExecutorPlanDependencyCollector collector) {
    }

    public DependencyDeploy addRuntimeConfig(RuntimeConfiguration rtc) {
        return this;
    }
}
