package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.IProcessContextInternal;
import com.garnolor.dqc.model.environment.IProcessContextSpi;

/**
 * Stand-in for the host platform: plain IProcessContextInternal.
 */
public class ProcessContextInternal implements IProcessContextInternal {

    private final IProcessContextSpi spi;
    private final IModelContext modelContext;
    private final IProcessContext parent;

    public ProcessContextInternal(IProcessContextSpi spi, IModelContext modelContext, IProcessContext parent) {
        this.spi = spi;
        this.modelContext = modelContext;
        this.parent = parent;
    }

    @Override
    public IProcessContextSpi getSpi() {
        return spi;
    }

    @Override
    public IModelContext getModelContext() {
        return modelContext;
    }

    @Override
    public IProcessContext getParent() {
        return parent;
    }
}
