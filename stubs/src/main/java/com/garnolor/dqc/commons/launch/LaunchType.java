package com.garnolor.dqc.commons.launch;

/**
 * Stand-in for the host platform: where a launch model runs (in this process or on Spark).
 */
public enum LaunchType {
    LOCAL,
    SPARK
}
