/*
 * Base for drill-through samplers that turns a finished per-filter-combination sample into
 * datamart writes. The inner SingleFilterDtWriter first writes each record held in the sample's
 * repository under recordIdBase plus its position. It then writes one relation per record
 * reference for every rule sample and every aggregation sample, linking record id, filter
 * combination id and rule instance or aggregation. The first writeFilterDtToDatamart also returns
 * the samples rewritten to datamart ids, so the second overload can write just the relations again
 * for a given filter combination without writing records.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.dt.MainDimensionRuleResolver;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.FilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.ProcessedFilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecRef;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecordRepository;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.Sample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SampleImpl;

public abstract class FilterDtSamplerBase implements SparkDrillThroughSampler {

    protected final int sampleSize;
    protected final long seedRoot;
    protected final DqdProcRecordFormat centralEntityRF;
    protected final IDqdFilterCombinationMap filterCombinationMap;
    /**
     * One resolver per rule sample, indexed like the rules samples; resolver i gives the
     * explanation code for sample i and, through getPosition, the index into the rule instance
     * list.
     */
    protected final MainDimensionRuleResolver[] mainDimRuleResolvers;
    protected final int aggsCount;
    protected final SingleFilterDtWriter filterDtWriter;

    public FilterDtSamplerBase(int sampleSize, long seedRoot, DqdProcRecordFormat centralEntityRF,
            IDqdFilterCombinationMap filterCombinationMap, IDqdDrillThroughWriter dtWriter)
    {
        this.sampleSize = sampleSize;
        this.seedRoot = seedRoot;
        this.centralEntityRF = centralEntityRF;
        this.filterCombinationMap = filterCombinationMap;
        this.aggsCount = centralEntityRF.getAggregationCount();
        mainDimRuleResolvers = MainDimensionRuleResolver.buildResolvers(centralEntityRF);

        filterDtWriter = new SingleFilterDtWriter(centralEntityRF.getRuleInstanceList(), centralEntityRF.getAggregationList(), dtWriter);
    }

    /**
     * Single filter combination DT writer. Writes Drill-Through to datamart.
     */
    protected class SingleFilterDtWriter {

        private final IDqdRule.IDqdRuleInstance[] ruleInstances;
        private final DqdAggregation[] aggregations;
        private final IDqdDrillThroughWriter dtWriter;

        private final DTRelationWriter ruleRelationWriter = new RuleRelationWriter();
        private final DTRelationWriter aggRelationWriter = new AggregationRelationWriter();

        public SingleFilterDtWriter(IDqdRule.IDqdRuleInstance[] ruleInstances,
                DqdAggregation[] aggregations, IDqdDrillThroughWriter dtWriter)
        {
            this.ruleInstances = ruleInstances;
            this.aggregations = aggregations;
            this.dtWriter = dtWriter;
        }

        public ProcessedFilterSample writeFilterDtToDatamart(
                FilterSample filterSample, IDqdFilterCombination filterCombination, long recordIdBase) throws DqdException
        {
            // relId counts from 0 in the repository's iteration order, and each entry stores it as
            // its new id so the sample pass can translate repository ids. Example: with
            // recordIdBase 1000 and three records, they are written as 1000, 1001 and 1002.
            RecordRepository recordRepository = filterSample.getRecordRepository();
            int relId = 0;
            for (RecordRepository.RecordEntry recordEntry : recordRepository) {
                IDqdProcRecord record = recordEntry.getRecord();
                recordEntry.setNewId(relId);
                dtWriter.writeRecord(recordIdBase + relId, new DqdDtRecord(record));
                relId++;
            }

            Long filterCombId = filterCombination.getId();
            // Records must be written and renumbered first, because
            // processAndWriteSamplesToDatamart reads getNewId from each referenced entry.
            Sample<Long>[] processedRulesSamples = processAndWriteSamplesToDatamart(
                    filterSample.getRulesSamples(), recordRepository, recordIdBase, filterCombId, ruleRelationWriter, true);
            // Aggregation samples pass false, so their references carry a null explanation code;
            // only rule relations get one.
            Sample<Long>[] processedAggsSamples = processAndWriteSamplesToDatamart(
                    filterSample.getAggregationsSamples(), recordRepository, recordIdBase, filterCombId, aggRelationWriter, false);

            return new ProcessedFilterSample(processedRulesSamples, processedAggsSamples);
        }

        /**
         * Writes only the relation rows of an already processed sample; no records are written
         * here, so the ids in the samples must point at records already written by the other
         * overload.
         */
        public void writeFilterDtToDatamart(
                ProcessedFilterSample processedFilterSample, IDqdFilterCombination filterCombination) throws DqdException
        {
            Long filterCombId = filterCombination.getId();
            writeProcessedSamplesToDatamart(processedFilterSample.getRulesSamples(), filterCombId, ruleRelationWriter);
            writeProcessedSamplesToDatamart(processedFilterSample.getAggsSamples(), filterCombId, aggRelationWriter);
        }

        private Sample<Long>[] processAndWriteSamplesToDatamart(
                Sample<Integer>[] samples, RecordRepository recordRepo, long recordIdBase, long filterCombId,
                DTRelationWriter relationWriter, boolean setExplCode) throws DqdException
        {
            // Output lines up with input: processedSamples[i] holds the references of samples[i],
            // and i is also the index handed to the relation writer to pick the rule or
            // aggregation.
            Sample<Long>[] processedSamples = new Sample[samples.length];
            for (int i = 0; i < samples.length; i++) {
                SampleImpl<Long> processedSample = new SampleImpl<>(sampleSize);
                processedSamples[i] = processedSample;
                for (RecRef<Integer> recordRef : samples[i]) {
                    // References hold repository ids; the entry's new id from the record pass is
                    // the offset from recordIdBase. E.g. a repository entry with new id 2 becomes
                    // datamart id 1002 with base 1000.
                    RecordRepository.RecordEntry recordEntry = recordRepo.get(recordRef.getId());
                    int relativeId = recordEntry.getNewId();
                    // The random value is carried over unchanged; for rule samples the explanation
                    // code comes from the resolver at the same index i.
                    RecRef<Long> newRecordRef = new RecRef<>(
                            recordRef.getRand(), recordIdBase + relativeId,
                            setExplCode ? mainDimRuleResolvers[i].getExplCode(recordEntry.getRecord()) : null);
                    processedSample.add(newRecordRef);
                    relationWriter.write(newRecordRef, filterCombId, i);
                }
            }
            return processedSamples;
        }

        private void writeProcessedSamplesToDatamart(
                Sample<Long>[] samples, long filterCombId, DTRelationWriter relationWriter) throws DqdException
        {
            for (int i = 0; i < samples.length; i++) {
                for (RecRef<Long> recRef : samples[i]) {
                    relationWriter.write(recRef, filterCombId, i);
                }
            }
        }

        private class AggregationRelationWriter implements DTRelationWriter {
            @Override
            public void write(RecRef<Long> recRef, long filterCombId, int sampleIdx) throws DqdException {
                // Aggregation samples follow the aggregation list's order, so sampleIdx selects
                // the aggregation directly.
                Long aggId = aggregations[sampleIdx].getId();
                dtWriter.writeRelationAgg(recRef.getId(), filterCombId, aggId);
            }
        }

        private class RuleRelationWriter implements DTRelationWriter {
            @Override
            public void write(RecRef<Long> recRef, long filterCombId, int sampleIdx) throws DqdException {
                // The index into ruleInstances comes from the resolver's position rather than from
                // sampleIdx itself.
                IDqdRule.IDqdRuleInstance ri = ruleInstances[mainDimRuleResolvers[sampleIdx].getPosition()];
                Long ruleInstId = ri.getId();
                dtWriter.writeRelationRule(recRef.getId(), filterCombId, ruleInstId, recRef.getExplCode());
            }
        }

    }

    /**
     * Lets the sample loops write either rule or aggregation relations from the datamart
     * reference, filter combination id and sample index.
     */
    private interface DTRelationWriter {

        void write(RecRef<Long> recRef, long filterCombId, int sampleIdx) throws DqdException;

    }

}
