// Stand-in for the host platform: how plans are launched (locally unless told otherwise).
package com.garnolor.dqc.commons.launch;

public class DefaultLaunchSupport implements ILaunchSupport {
    private final LaunchType launchType;
    private final boolean remote;

    public DefaultLaunchSupport() {
        this(LaunchType.LOCAL, false);
    }

    public DefaultLaunchSupport(LaunchType launchType, boolean remote) {
        this.launchType = launchType;
        this.remote = remote;
    }

    public LaunchType getLaunchType() {
        return launchType;
    }

    public boolean isRemote() {
        return remote;
    }
}
