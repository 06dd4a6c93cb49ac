// Stand-in for the host platform: a plug-in's start hook, found through META-INF/services and called once at start.
package com.garnolor.dqc.commons.plugin;

public interface IPluginStartupClass {

    void pluginStart(PluginConfiguration config);
}
