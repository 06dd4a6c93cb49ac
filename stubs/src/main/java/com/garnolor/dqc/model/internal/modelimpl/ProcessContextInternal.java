// Stand-in for the host platform: plain IProcessContextInternal; only its model context is read.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.IProcessContextInternal;
import com.garnolor.dqc.model.environment.IProcessContextSpi;

public class ProcessContextInternal implements IProcessContextInternal {

    private final IModelContext modelContext;

    public ProcessContextInternal(IProcessContextSpi spi, IModelContext modelContext, IProcessContext parent) {
        this.modelContext = modelContext;
    }

    @Override
    public IModelContext getModelContext() {
        return modelContext;
    }
}
