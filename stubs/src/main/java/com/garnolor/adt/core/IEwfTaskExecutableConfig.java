// Stand-in for the host platform: the configuration of a workflow task; validated, then instantiated per run.
package com.garnolor.adt.core;

import com.garnolor.dqc.model.validation.IValidatedConfigElement;

public interface IEwfTaskExecutableConfig extends IValidatedConfigElement {

    IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx);
}
