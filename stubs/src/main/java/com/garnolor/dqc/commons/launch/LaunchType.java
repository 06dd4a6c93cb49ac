// Stand-in for the host platform: where a launch model runs (in this process or on Spark).
package com.garnolor.dqc.commons.launch;

public enum LaunchType {
    LOCAL,
    SPARK
}
