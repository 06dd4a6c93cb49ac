/*
 * Runs the drill-through steps chosen by an IDqdDrillThrough configuration. The constructor turns
 * each setting into either a helper or null: a sampler only for a positive sample size, and a
 * full-output runtime only when a full-output definition exists. run then executes the enabled
 * steps in a fixed order: full output, then sample, then output plan. Each step runs under its own
 * subtask of the progress reporter, marked started before the step and finished after it. Callers
 * can check isEnabled to skip run when nothing is switched on.
 */
package com.garnolor.dqd.internal.engine.process.dt;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.core.IDqdRunContext;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.tasks.DqcOutputPlanTask;

public class DqdDrillThroughRuntime {
    private final DqdDtFullOutputRuntime full;
    private final DqdDtSampler sampler;
    private final boolean outputPlanEnabled;


    public DqdDrillThroughRuntime(IDqdDrillThrough drillThrough) {
        int sampleSize = drillThrough.getSampleSize();
        // A sample size of 0 passes the configuration checks but leaves sampler null, so no
        // sampling step runs.
        if (sampleSize > 0) {
            sampler = new DqdDtSampler(sampleSize);
        } else {
            sampler = null;
        }

        DqdDtFullOuput fullOutput = drillThrough.getFullOutput();
        if (fullOutput != null) {
            full = new DqdDtFullOutputRuntime(fullOutput);
        } else {
            full = null;
        }

        outputPlanEnabled = drillThrough.isPlanOutputEnabled();
    }

    public void run(IDqdRunnableProcessing processing, IDqdHolderProvider holderProvider, IDqdConfiguration.IDqdSourceModel model, IDqdHolderProviderRtm outputPlanRuntime, IDqdRunContext runContext, IDqdDrillThroughWriter dtWriter, IDqdProcessingReporter progressReporter ) throws DqdException {
        if (full != null) {
            IDqdProcessingReporter prFullOutput = progressReporter.createSubtask("FullOutput");
            prFullOutput.taskStarted();
            full.runFullOutput( processing, holderProvider, model, prFullOutput);
            prFullOutput.taskFinished();
        }
        if (sampler != null) {
            IDqdProcessingReporter prSample = progressReporter.createSubtask("Sample");
            prSample.taskStarted();
            sampler.sample(processing, model, dtWriter, prSample);
            prSample.taskFinished();
        }
        // The plan step needs both the configuration flag and a runtime from the caller. When
        // outputPlanRuntime is null, the step is skipped without notice.
        if (outputPlanEnabled && outputPlanRuntime != null) {
            DqcOutputPlanTask outputPlanTask = new DqcOutputPlanTask(outputPlanRuntime);
            IDqdProcessingReporter prFullOutputPlan = progressReporter.createSubtask(outputPlanTask.getName());
            prFullOutputPlan.taskStarted();
            outputPlanTask.run(processing, holderProvider, prFullOutputPlan);
            prFullOutputPlan.taskFinished();
        }
    }


    /**
     * Looks only at the configured plan flag, so this can return true while run still skips the
     * plan step because no outputPlanRuntime was passed.
     */
    public boolean isEnabled() {
        return full != null || sampler != null || outputPlanEnabled;
    }
}
