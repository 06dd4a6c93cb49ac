/*
 * Chooses and runs the drill-through sampling strategy for one source model over the central
 * entity records. A model with no active filters gets a NoFilterDtSampler, otherwise a
 * MultiFilterDtSampler is built with the model's active filters; both share the sample size, seed
 * root, record format, filter combinations and writer.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample;

import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

public class DqdSparkDtSampler {

    private final int sampleSize;

    public DqdSparkDtSampler(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void sample(
            IRdd<IDqdProcRecord> centralEntityRdd, DqdProcRecordFormat centralEntityRF,
            IDqdConfiguration.IDqdSourceModel model, IDqdDrillThroughWriter dtWriter,
            IDqdRunnableProcessing processing, IDqdProcessingReporter progressReporter) throws DqdException {
        IDqdFilterCombinationMap filterCombinationMap = processing.getFilterCombinations(model);
        // The seed root is the effective date in milliseconds, so runs with the same effective
        // date hand the sampler the same seed.
        long seedRoot = processing.getEffectiveDate().getTime();

        SparkDrillThroughSampler sampler;
        // Only an empty active filter list selects the no-filter sampler; any non-empty list, even
        // with one filter, goes to the multi-filter sampler.
        if (model.getActiveFilters().size() == 0) {
            sampler = new NoFilterDtSampler(sampleSize, seedRoot, centralEntityRF, filterCombinationMap, dtWriter);
        } else {
            sampler = new MultiFilterDtSampler(sampleSize, seedRoot, model.getActiveFilters(), centralEntityRF, filterCombinationMap, dtWriter);
        }

        sampler.run(centralEntityRdd);
    }

}
