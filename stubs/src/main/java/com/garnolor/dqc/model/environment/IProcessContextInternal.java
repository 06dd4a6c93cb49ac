// Stand-in for the host platform: the parts a process context is built from.
package com.garnolor.dqc.model.environment;

public interface IProcessContextInternal {

    /**
     * @return the model services (file system, ...), or null when the context serves no model
     */
    IModelContext getModelContext();
}
