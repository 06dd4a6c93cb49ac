// Stand-in for the host platform: the options every launcher takes; launchers extend it with
// their own.
package com.garnolor.dqc.executor;

import com.garnolor.dqc.commons.getopt.OptionName;
import com.garnolor.dqc.commons.launch.LaunchType;

public class GatewayMainLaunchOptions {

    private String runtimeConfig;
    private LaunchType launchType = LaunchType.LOCAL;

    public String usage() {
        return "[-runtimeConfig=file] [-launchType=LOCAL|SPARK]";
    }

    @OptionName("runtimeConfig,rtc")
    public String getRuntimeConfig() {
        return runtimeConfig;
    }

    public void setRuntimeConfig(String runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
    }

    @OptionName("launchType")
    public LaunchType getLaunchType() {
        return launchType;
    }

    public void setLaunchType(LaunchType launchType) {
        this.launchType = launchType;
    }
}
