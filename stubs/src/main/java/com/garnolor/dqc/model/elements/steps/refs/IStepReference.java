// Stand-in for the host platform: a step as placed in a plan.
package com.garnolor.dqc.model.elements.steps.refs;

import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;

public interface IStepReference {
    IProcessStepConfig getStep();

    boolean isDisabled();

    StepMode getMode();
}
