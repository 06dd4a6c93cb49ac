/*
 * Options bean for the evaluation launcher. It adds a required DQD configuration file and an
 * optional system code to the inherited launch options, and extends the usage text to match.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.getopt.OptionName;
import com.garnolor.dqc.executor.GatewayMainLaunchOptions;

public class GatewayMainLaunchDqdEvalOptions extends GatewayMainLaunchOptions {

    private String dqdConfig;
    private String system;

    @Override
    public String usage() {
        return super.usage() + " -dqdConfig=file [-system=string]";
    }

    /**
     * The annotation lists two names, dqdConfig and config, for this option.
     */
    @OptionName("dqdConfig,config")
    public String getDqdConfig() {
        return dqdConfig;
    }

    public void setDqdConfig(String dqdConfig) {
        this.dqdConfig = dqdConfig;
    }

    /**
     * Null unless -system is given on the command line.
     */
    @OptionName("system")
    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
