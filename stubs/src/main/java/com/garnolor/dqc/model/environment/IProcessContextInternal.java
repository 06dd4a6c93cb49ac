package com.garnolor.dqc.model.environment;

/**
 * Stand-in for the host platform: the parts a process context is built from.
 */
public interface IProcessContextInternal {

    IProcessContextSpi getSpi();

    /**
     * @return the model services (file system, ...), or null when the context serves no model
     */
    IModelContext getModelContext();

    /**
     * @return the enclosing process context, or null
     */
    IProcessContext getParent();
}
