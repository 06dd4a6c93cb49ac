// Stand-in for the host platform: how a step takes part in a run.
package com.garnolor.dqc.model.elements.steps.refs;

public enum StepMode {
    NORMAL, BYPASS
}
