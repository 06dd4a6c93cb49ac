// Stand-in for the host platform: what a process context is given by its runtime - the object
// storage and the logger.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

public interface IProcessContextSpi {

    IObjectStorageContext getObjectStorageContext();

    ILogger getLogger();
}
