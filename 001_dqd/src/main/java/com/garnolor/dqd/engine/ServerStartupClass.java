package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.plugin.IPluginStartupClass;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;

/**
 * Class initializing plugin when server starts.
 *
 *
 */
public class ServerStartupClass implements IPluginStartupClass {
    
    /**
     * Construct object.
     */
    public ServerStartupClass() {
    }

    /**
     * Nothing to initialize at plugin start. The engines are created in
     * DqdServerComponentInstance.start.
     */
    @Override
    public void pluginStart(PluginConfiguration config) {
        // NOOP
    }

}
