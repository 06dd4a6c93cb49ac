/*
 * Resolves, once at class load, the version of the DQD configuration plugin from the registered
 * plugin list, falling back to the platform version when no plugin with that name is registered.
 */
package com.garnolor.dqd.config.plugin;

import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.plugin.PluginInfo;
import com.garnolor.dqc.commons.version.VersionInfo;

import java.util.Arrays;

public class DqdConfigPluginInfo {
    private static final String PLUGIN_NAME = "DQD Configuration";
    private static final VersionInfo dqdVersion;

    static {
        PluginConfiguration pluginConfig = PluginConfiguration.getInstance();
        final PluginInfo[] plugins = pluginConfig.getPlugins();
        // The first name match wins; the fallback argument is evaluated eagerly.
        dqdVersion = Arrays.stream(plugins)
                .filter(x -> PLUGIN_NAME.equals(x.getName()))
                .map(x -> x.getVersionInfo())
                .findFirst()
                .orElse(pluginConfig.getPurityVersion());
    }

    public static VersionInfo getVersionInfo() {
        return dqdVersion;
    }
}
