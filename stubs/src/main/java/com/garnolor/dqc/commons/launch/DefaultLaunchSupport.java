// Stand-in for the host platform: how plans are launched; the plan engine stand-in runs every
// plan in this JVM and reads nothing from it.
package com.garnolor.dqc.commons.launch;

public class DefaultLaunchSupport implements ILaunchSupport {

    public DefaultLaunchSupport() {
    }

    public DefaultLaunchSupport(LaunchType launchType, boolean remote) {
    }
}
