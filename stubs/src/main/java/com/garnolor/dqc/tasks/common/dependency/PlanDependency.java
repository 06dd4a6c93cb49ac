// Stand-in for the host platform: adds to a collector the files a plan reads (inputs) and writes
// (outputs), as normalized absolute paths.
package com.garnolor.dqc.tasks.common.dependency;

import com.garnolor.dqc.commons.fs.FileUtils;
import com.garnolor.dqc.hadoop.plan.ExecutorPlanDependencyCollector;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.processor.internal.plan.CsvReaderStep;
import com.garnolor.dqc.processor.internal.plan.CsvWriterStep;

public class PlanDependency {

    public void collectDependencies(ExecutorPlanDependencyCollector collector, IModel model) throws Exception {
        for (IStepReference ref : model.getSteps()) {
            IProcessStepConfig step = ref.getStep();
            if (step instanceof CsvReaderStep)
                collector.getInputs().add(FileUtils.normalizePath(((CsvReaderStep) step).getResolvedFile().getAbsolutePath()));
            else if (step instanceof CsvWriterStep)
                collector.getOutputs().add(FileUtils.normalizePath(((CsvWriterStep) step).getResolvedFile().getAbsolutePath()));
        }
    }
}
