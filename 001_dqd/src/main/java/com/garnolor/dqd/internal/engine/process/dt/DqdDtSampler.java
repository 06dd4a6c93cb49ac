/*
 * Selects a sample of central-entity records for drill-through in one pass, drawing one random
 * value per record. Each filter combination holds one sampler per main-dimension rule and one per
 * aggregation. A record is offered to a sampler only when it fails that rule or aggregation, first
 * in its own filter combination and then, recursively, in each parent. When any sampler accepts,
 * the relation rows are written first and then the record itself under the same sequential id.
 * DqdDtSampler only passes its sample size to a new runtime object on each call.
 */
package com.garnolor.dqd.internal.engine.process.dt;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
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

import java.text.MessageFormat;
import java.util.Random;

public class DqdDtSampler {
    private final int sampleSize;

    public DqdDtSampler(int sampleSize) {
        this.sampleSize = sampleSize;
    }


    public void sample(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model, IDqdDrillThroughWriter dtWriter, IDqdProcessingReporter progressReporter) throws DqdException {
        DqdDtSamplerRuntime sampler = new DqdDtSamplerRuntime(processing, model, dtWriter, progressReporter);
        sampler.sample(sampleSize);
    }

    private static class DqdDtSamplerRuntime {

        private final Random random;
        private final IDqdRunnableProcessing processing;
        private final IDqdProcessingReporter progressReporter;
        private final IDqdConfiguration.IDqdSourceModel model;
        private final IDqdDrillThroughWriter dtWriter;
        private final DqdModelEntity centralEntity;
        private final IDqdRule.IDqdRuleInstance[] ruleInstances;
        /**
         * For each main-dimension resolver, the index of its rule instance in ruleInstances; the
         * same array is given to the filter combinations when their samplers are set up.
         */
        private final int[] ruleInstancePositions;
        private final MainDimensionRuleResolver[] mainDimRuleResolvers;
        private final DqdAggregation[] aggregations;

        public DqdDtSamplerRuntime(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model, IDqdDrillThroughWriter dtWriter, IDqdProcessingReporter progressReporter) {
            this.processing = processing;
            this.progressReporter = progressReporter;
            this.model = model;
            this.dtWriter = dtWriter;

            this.centralEntity = model.getCentralEntity();
            DqdProcRecordFormat centralFormat = this.processing.getRecordFormat(model.getCentralEntity());
            this.ruleInstances = centralFormat.getRuleInstanceList();
            this.aggregations = centralFormat.getAggregationList();
            this.mainDimRuleResolvers = MainDimensionRuleResolver.buildResolvers(centralFormat);
            this.ruleInstancePositions = new int[mainDimRuleResolvers.length];
            for (int i = 0; i < mainDimRuleResolvers.length; i++) {
                ruleInstancePositions[i] = mainDimRuleResolvers[i].getPosition();
            }

            // Seeded with the effective date in milliseconds, so the same date and the same record
            // order give the same random sequence and the same sample.
            this.random = new Random(processing.getEffectiveDate().getTime());
        }

        /**
         * Every filter combination's samplers must be initialised before any record is processed.
         * recordId counts selected records only and is the id shared by their relation rows and
         * record row, while count tracks every record read, for progress reports every 1000
         * records.
         */
        public void sample(int sampleSize) throws DqdException {
            IDqdFilterCombinationMap filterCombinations = processing.getFilterCombinations(model);
            for (IDqdFilterCombination fc : filterCombinations.getAll().values()) {
                fc.initSamplers(sampleSize, ruleInstancePositions);
            }

            IDqdRecordHolder rh = processing.getRecordHolder(centralEntity);
            long recordId = 0;
            long count = 0;
            long total = rh.getRecordCount();

            for (IDqdProcRecord record : rh.createReader()) {
                IDqdFilterCombination filterCombination = filterCombinations.getForRecord(record);
                // One random value per record, shared by every sampler the record reaches,
                // including those of parent combinations.
                float randomFloat = random.nextFloat();
                boolean selected = processFilterCombination(record, recordId, filterCombination, randomFloat);
                if (selected) {
                    dtWriter.writeRecord(recordId, new DqdDtRecord(record));
                    recordId++;
                }

                count++;
                if (count % 1000 == 0) {
                    progressReporter.setDetail(MessageFormat.format("{0}/{1}", count, total));
                }
            }
            progressReporter.setDetail(MessageFormat.format("{0} record(s) selected", recordId));
        }

        /**
         * Rule sampler i lines up with resolver i, and aggregation sampler i with aggResults[i]
         * and aggregations[i]. Because && short-circuits, select is consulted only for failed
         * rules and for false aggregation results.
         */
        private boolean processFilterCombination(IDqdProcRecord record, long recordId, IDqdFilterCombination filterCombination, float randomFloat) throws DqdException {
            DqdGenericSampler[] ruleSamplers = filterCombination.getRuleSamplers();
            boolean selected = false;
            for (int i = 0; i < mainDimRuleResolvers.length; i++) {
                if (mainDimRuleResolvers[i].isInvalid(record) && ruleSamplers[i].select(randomFloat)) {
                    selected = true;
                    dtWriter.writeRelationRule(recordId, filterCombination.getId(), ruleInstances[ruleInstancePositions[i]].getId(), mainDimRuleResolvers[i].getExplCode(record));
                }
            }
            DqdGenericSampler[] aggSamplers = filterCombination.getAggregationSamplers();
            Boolean[] aggResults = record.getAggResults();
            for (int i = 0; i < aggSamplers.length; i++) {
                if (!aggResults[i] && aggSamplers[i].select(randomFloat)) {
                    dtWriter.writeRelationAgg(recordId, filterCombination.getId(), aggregations[i].getId());
                    selected = true;
                }
            }
            for (IDqdFilterCombination parentFc : filterCombination.getParents()) {
                // The recursive call runs before the ||, so parent combinations are always
                // visited, even when this combination has already selected the record.
                boolean parentFcSelect = processFilterCombination(record, recordId, parentFc, randomFloat);
                selected = selected || parentFcSelect;
            }

            return selected;
        }
    }
}
