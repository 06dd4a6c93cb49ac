// Stand-in for the host platform: collects the files plans need - local files shipped with the
// plan, inputs read and outputs written - as normalized client paths.
package com.garnolor.dqc.hadoop.plan;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ExecutorPlanDependencyCollector {

    private final Collection<String> locals = new LinkedHashSet<>();
    private final Collection<String> inputs = new LinkedHashSet<>();
    private final Collection<String> outputs = new LinkedHashSet<>();

    public Collection<String> getLocals() {
        return locals;
    }

    public Collection<String> getInputs() {
        return inputs;
    }

    public Collection<String> getOutputs() {
        return outputs;
    }
}
