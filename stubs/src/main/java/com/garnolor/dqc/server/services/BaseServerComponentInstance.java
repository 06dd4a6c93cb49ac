// Stand-in for the host platform: base of a running server component, holding its configuration and logger.
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.IServerComponentInstance;

public abstract class BaseServerComponentInstance implements IServerComponentInstance {

    private final BaseServerComponent component;
    private final ILogger logger;

    protected BaseServerComponentInstance(BaseServerComponent component, ILogger logger) {
        this.component = component;
        this.logger = logger;
    }

    public BaseServerComponent getComponent() {
        return component;
    }

    public ILogger getLogger() {
        return logger;
    }
}
