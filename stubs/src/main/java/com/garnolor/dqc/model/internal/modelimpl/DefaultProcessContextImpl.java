// Stand-in for the host platform: the process context handed to running expressions and steps;
// it gives the model context's services.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.IProcessContextInternal;
import com.garnolor.dqc.resources.local.IFileSystem;

public class DefaultProcessContextImpl implements IProcessContext {
    private final IModelContext modelContext;
    private final ILogger logger;
    private final IObjectStorageContext objectStorage;
    private boolean stopped;

    public DefaultProcessContextImpl(IModelContext modelContext, ILogger logger, IObjectStorageContext objectStorage) {
        this.modelContext = modelContext;
        this.logger = logger;
        this.objectStorage = objectStorage;
    }

    public DefaultProcessContextImpl(IProcessContextInternal internal) {
        this(internal.getModelContext(), internal.getSpi().getLogger(), internal.getSpi().getObjectStorageContext());
    }

    @Override
    public IFileSystem getFileSystem() {
        return modelContext == null ? null : modelContext.getFileSystem();
    }

    public IDatabaseSupport getDatabaseSupport() {
        return modelContext == null ? null : modelContext.getDatabaseSupport();
    }

    public IModelContext getModelContext() {
        return modelContext;
    }

    public ILogger getLogger() {
        return logger;
    }

    public IObjectStorageContext getObjectStorageContext() {
        return objectStorage;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    @Override
    public synchronized void stop() {
        stopped = true;
    }
}
