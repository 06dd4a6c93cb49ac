/*
 * Writes drill-through samples for the Spark engine. `writeSamples` hands the central entity's
 * RDD, taken from the processing's record holder, to a `DqdSparkDtSampler` and closes the
 * drill-through writer in a `finally` block. The constructor precomputes the main-dimension rule
 * resolvers and their positions in the rule list. `writeSamplesOld` and `processFilterCombination`
 * use these for a record-by-record sampling walk over filter combinations. `PROVIDER` is the
 * factory that builds instances.
 */
package com.garnolor.dqd.spark.engine.process.dt;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.dt.DqdGenericSampler;
import com.garnolor.dqd.internal.engine.process.dt.MainDimensionRuleResolver;
import com.garnolor.dqd.pipeline.executor.dt.ISamplesWriter;
import com.garnolor.dqd.spark.engine.process.DqdRddHolder;
import com.garnolor.dqd.spark.engine.process.dt.sample.DqdSparkDtSampler;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Random;

public class SparkSamplesWriter implements ISamplesWriter {
    private final IDqdConfiguration.IDqdSourceModel model;
    private final IDqdDrillThroughWriter dtWriter;
    private final DqdModelEntity centralEntity;
    private final DqdProcRecordFormat centralFormat;
    private final IDqdRule.IDqdRuleInstance[] ruleInstances;
    /**
     * Entry i is the position of resolver i within `ruleInstances`. It maps a resolver index to
     * its rule instance and is passed to the samplers of each filter combination.
     */
    private final int[] ruleInstancePositions;
    private final MainDimensionRuleResolver[] mainDimRuleResolvers;
    private final DqdAggregation[] aggregations;

    protected SparkSamplesWriter(IDqdConfiguration.IDqdSourceModel model, DqdProcRecordFormat centralFormat, IDqdDrillThroughWriter dtWriter) {
        this.model = model;
        this.dtWriter = dtWriter;
        this.centralEntity = model.getCentralEntity();
        this.centralFormat = centralFormat;
        this.ruleInstances = centralFormat.getRuleInstanceList();
        this.aggregations = centralFormat.getAggregationList();

        mainDimRuleResolvers = MainDimensionRuleResolver.buildResolvers(centralFormat);
        ruleInstancePositions = new int[mainDimRuleResolvers.length];
        for (int i = 0; i < mainDimRuleResolvers.length; i++) {
            ruleInstancePositions[i] = mainDimRuleResolvers[i].getPosition();
        }
    }


    /**
     * The record holder must be a `DqdRddHolder`, else the cast throws. The writer is closed
     * whatever happens, so an instance can write samples only once. A close failure is wrapped in
     * `DqdException` and, thrown from `finally`, replaces any earlier exception.
     */
    public void writeSamples(IDqdRunnableProcessing processing, int sampleSize, IDqdProcessingReporter progressReporter) throws DqdException {
        try {
            DqdSparkDtSampler sampler = new DqdSparkDtSampler(sampleSize);
            DqdRddHolder rh = (DqdRddHolder) processing.getRecordHolder(centralEntity);
            sampler.sample(rh.getRdd(), centralFormat, model, dtWriter, processing, progressReporter);
        } finally {
            try {
                dtWriter.close();
            } catch (IOException e) {
                throw new DqdException(e);
            }
        }
    }


    /**
     * Streams the central records in one pass. Each record draws one random float, shared by every
     * sampler of its filter combination and that combination's ancestors. `recordId` grows only
     * for selected records, so written IDs run 0..n-1 and the final value is the selected count.
     */
    private void writeSamplesOld(IDqdRunnableProcessing processing, int sampleSize, IDqdProcessingReporter progressReporter) throws DqdException {
        try {

            Random random = new Random(System.currentTimeMillis());
            IDqdFilterCombinationMap filterCombinations = processing.getFilterCombinations(model);
            for (IDqdFilterCombination fc : filterCombinations.getAll().values())
                fc.initSamplers(sampleSize, ruleInstancePositions);
            //read full output
            DqdRddHolder rh = (DqdRddHolder) processing.getRecordHolder(centralEntity);
            long recordId = 0;
            for (IDqdProcRecord record : rh.createReader()) {
                IDqdFilterCombination filterCombination = filterCombinations.getForRecord(record);
                float randomFloat = random.nextFloat();
                boolean selected = processFilterCombination(record, recordId, filterCombination, randomFloat);
                if (selected) {
                    // Relation rows for this `recordId` are written inside
                    // `processFilterCombination`, before the record itself.
                    dtWriter.writeRecord(recordId, new DqdDtRecord(record));
                    recordId++;
                }
            }
            progressReporter.setDetail(MessageFormat.format("{0} record(s) selected", recordId));
        } finally {
            try {
                dtWriter.close();
            } catch (IOException e) {
                throw new DqdException(e);
            }
        }
    }

    /**
     * A rule sampler is consulted only when the record is invalid for that main-dimension rule. An
     * aggregation sampler is consulted only when the aggregation result is false. Each hit writes
     * one relation row for this combination. The method then recurses into every parent
     * combination, so one record can be linked at several levels. The parent call runs before the
     * OR, so it is never short-circuited away.
     */
    private boolean processFilterCombination(IDqdProcRecord record, long recordId, IDqdFilterCombination filterCombination, float randomFloat) throws DqdException {
        DqdGenericSampler[] ruleSamplers = filterCombination.getRuleSamplers();
        boolean selected = false;
        for (int i = 0; i < mainDimRuleResolvers.length; i++) {
            if (mainDimRuleResolvers[i].isInvalid(record)) {
                if (ruleSamplers[i].select(randomFloat)) {
                    selected = true;
                    int pos = ruleInstancePositions[i];
                    dtWriter.writeRelationRule(recordId, filterCombination.getId(), ruleInstances[pos].getId(), mainDimRuleResolvers[i].getExplCode(record));
                }
            }
        }

        DqdGenericSampler[] aggSamplers = filterCombination.getAggregationSamplers();
        Boolean[] aggResults = record.getAggResults();
        for (int i = 0; i < aggSamplers.length; i++) {
            // `&&` keeps the sampler from being asked when the aggregation passed; the `Boolean`
            // is unboxed, so a null entry would throw here.
            if (!aggResults[i] && aggSamplers[i].select(randomFloat)) {
                dtWriter.writeRelationAgg(recordId, filterCombination.getId(), aggregations[i].getId());
                selected = true;
            }
        }
        for (IDqdFilterCombination parentFc : filterCombination.getParents()) {
            boolean parentFcSelect = processFilterCombination(record, recordId, parentFc, randomFloat);
            selected = selected || parentFcSelect;
        }
        return selected;
    }



    /**
     * Shared factory; each call creates a new writer bound to the given model, format and
     * drill-through writer.
     */
    public static final ISamplesWriterProvider PROVIDER = new Provider();

    private static class Provider implements ISamplesWriterProvider {
        public ISamplesWriter createSamplesWriter(IDqdConfiguration.IDqdSourceModel model, DqdProcRecordFormat centralFormat, IDqdDrillThroughWriter dtWriter) {
            return new SparkSamplesWriter(model, centralFormat, dtWriter);
        }
    }


}
