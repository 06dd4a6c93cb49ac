// Stand-in for the host platform: name and version of one installed plug-in.
package com.garnolor.dqc.commons.plugin;

import com.garnolor.dqc.commons.version.VersionInfo;

public class PluginInfo {

    private final String name;
    private final VersionInfo versionInfo;

    public PluginInfo(String name, VersionInfo versionInfo) {
        this.name = name;
        this.versionInfo = versionInfo;
    }

    public String getName() {
        return name;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }
}
