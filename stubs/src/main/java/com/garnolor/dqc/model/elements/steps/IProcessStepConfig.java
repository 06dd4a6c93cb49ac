// Stand-in for the host platform: the configuration of one step of a plan.
package com.garnolor.dqc.model.elements.steps;

public interface IProcessStepConfig {
    String getId();
}
