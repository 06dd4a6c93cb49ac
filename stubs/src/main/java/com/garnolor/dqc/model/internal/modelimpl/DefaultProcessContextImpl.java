// Stand-in for the host platform: the process context handed to running expressions and steps;
// it gives the model context's file system and holds nothing to free on stop.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.IProcessContextInternal;
import com.garnolor.dqc.resources.local.IFileSystem;

public class DefaultProcessContextImpl implements IProcessContext {
    private final IModelContext modelContext;

    public DefaultProcessContextImpl(IModelContext modelContext, ILogger logger, IObjectStorageContext objectStorage) {
        this.modelContext = modelContext;
    }

    public DefaultProcessContextImpl(IProcessContextInternal internal) {
        this.modelContext = internal.getModelContext();
    }

    @Override
    public IFileSystem getFileSystem() {
        return modelContext == null ? null : modelContext.getFileSystem();
    }

    @Override
    public void stop() {
    }
}
