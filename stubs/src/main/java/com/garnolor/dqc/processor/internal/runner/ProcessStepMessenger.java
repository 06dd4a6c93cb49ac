// Stand-in for the host platform: a running step of a plan runner with its id.
package com.garnolor.dqc.processor.internal.runner;

public class ProcessStepMessenger {
    private final String id;
    private final Object step;

    public ProcessStepMessenger(String id, Object step) {
        this.id = id;
        this.step = step;
    }

    public String getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T> T getStep() {
        return (T) step;
    }
}
