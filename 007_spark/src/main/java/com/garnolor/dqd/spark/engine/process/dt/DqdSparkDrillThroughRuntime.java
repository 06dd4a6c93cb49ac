/*
 * Runs up to three drill-through outputs over the central-entity RDD: a full export, a sample, and
 * an output plan. The constructor decides from the drill-through settings which of them are
 * active, and `isEnabled` reports whether any is. `run` executes the active ones in a fixed order:
 * full output, then sample, then plan. Each step is wrapped in its own progress subtask. The RDD
 * is unpersisted afterwards.
 */
package com.garnolor.dqd.spark.engine.process.dt;

import com.garnolor.dqc.hadoop.sync.FileSyncContext;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.dt.DqdDtFullOuput;
import com.garnolor.dqd.spark.engine.IDqdSparkRunContext;
import com.garnolor.dqd.spark.engine.process.dt.sample.DqdSparkDtSampler;

import java.util.Collections;

public class DqdSparkDrillThroughRuntime {
    private final DqdSparkFullOutputRuntime full;
    private final DqdSparkDtSampler sampler;
    private final boolean outputPlanEnabled;


    public DqdSparkDrillThroughRuntime(IDqdDrillThrough drillThrough, FileSyncContext fsc) {
        // A sample size of zero or less disables sampling by leaving `sampler` null, which both
        // `run` and `isEnabled` test.
        int sampleSize = drillThrough.getSampleSize();
        if (sampleSize > 0)
            sampler = new DqdSparkDtSampler(sampleSize);
        else
            sampler = null;
        DqdDtFullOuput fullOutput = drillThrough.getFullOutput();
        if (fullOutput != null)
            full = new DqdSparkFullOutputRuntime(fullOutput, fsc);
        else
            full = null;
        outputPlanEnabled = drillThrough.isPlanOutputEnabled();
    }


    /**
     * The three steps read the same `centralEntityRdd`. It is unpersisted only if every enabled
     * step returns normally, so callers must not rely on it staying cached after this call.
     * `outputPlanRuntime` is touched only when the plan output is enabled.
     */
    public void run(IDqdSparkRunContext runContext, IDqdHolderProvider holderProvider, IRdd<IDqdProcRecord> centralEntityRdd, DqdProcRecordFormat centralEntityRecordFormat, IDqdConfiguration.IDqdSourceModel model, IDqdHolderProviderRtm outputPlanRuntime, IDqdDrillThroughWriter dtWriter, IDqdRunnableProcessing processing, IDqdProcessingReporter progressReporter) throws DqdException {
        if (full != null) {
            IDqdProcessingReporter prFullOutput = progressReporter.createSubtask("FullOutput");
            prFullOutput.taskStarted();
            full.runFullOutput(runContext, centralEntityRdd, centralEntityRecordFormat, processing, model, prFullOutput);
            prFullOutput.taskFinished();
        }
        if (sampler != null) {
            IDqdProcessingReporter prSample = progressReporter.createSubtask("Sample");
            prSample.taskStarted();
            sampler.sample(centralEntityRdd, centralEntityRecordFormat, model, dtWriter, processing, prSample);
            prSample.taskFinished();
        }
        if (outputPlanEnabled) {
            IDqdProcessingReporter prFullOutputPlan = progressReporter.createSubtask("FullOutputPlan");
            prFullOutputPlan.taskStarted();
            // The plan runs with an empty map as its third argument; only the holder provider and
            // run context feed it here.
            outputPlanRuntime.run(runContext, holderProvider, Collections.emptyMap(), prFullOutputPlan);
            prFullOutputPlan.taskFinished();
        }

        //no other processing planned - release memory
        centralEntityRdd.unpersist();
    }

    /**
     * True when at least one output is configured; a false result means `run` would only unpersist
     * the RDD.
     */
    public boolean isEnabled() {
        return full != null || sampler != null || outputPlanEnabled;
    }


}
