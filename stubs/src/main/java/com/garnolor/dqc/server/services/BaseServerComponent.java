// Stand-in for the host platform: a configured server component; the host binds its properties and calls init.
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;

public abstract class BaseServerComponent {

    public String[] requiredCapabilities() {
        return new String[0];
    }

    public String[] providedCapabilities() {
        return new String[0];
    }

    public abstract IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException;
}
