// Stand-in for the host platform: plain IProcessContextSpi.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

public class ProcessContextSpiImpl implements IProcessContextSpi {

    private final IObjectStorageContext objectStorageContext;
    private final ILogger logger;

    public ProcessContextSpiImpl(IObjectStorageContext objectStorageContext, ILogger logger) {
        this.objectStorageContext = objectStorageContext;
        this.logger = logger;
    }

    @Override
    public IObjectStorageContext getObjectStorageContext() {
        return objectStorageContext;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }
}
