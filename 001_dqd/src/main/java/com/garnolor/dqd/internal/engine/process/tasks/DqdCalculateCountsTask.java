/*
 * Counts results for every record of the model's central entity, grouped by filter combination.
 * Each record is routed to its combination, and its per-rule results and per-aggregation
 * valid/invalid flags are added to that combination's counters. Progress is reported during the
 * pass. Afterwards the number of combinations found is checked against the configured limit, and
 * parent combinations are computed only if the limit holds.
 */
package com.garnolor.dqd.internal.engine.process.tasks;

import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.exceptions.DqdProcessingException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.text.MessageFormat;

public class DqdCalculateCountsTask implements IDqdProcessingTask<IDqdRunnableProcessing> {

    private final IDqdConfiguration.IDqdSourceModel model;

    public DqdCalculateCountsTask(IDqdConfiguration.IDqdSourceModel model) {
        this.model = model;
    }

    public String getName() {
        return "CalculateCounts";
    }

    @Override
    public void run(IDqdRunnableProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter)
            throws DqdException {
        DqdModelEntity centralEntity = this.model.getCentralEntity();
        IDqdHolder dh = holderProvider.getHolder(centralEntity);
        // The central entity's holder must be an IDqdRecordHolder, because records are read and
        // counted through it.
        IDqdRecordHolder recordHolder = (IDqdRecordHolder) dh;
        DqdProcRecordFormat centralEntityFormat = dh.getFormat();

        IDqdRule.IDqdRuleInstance[] ruleInstances = centralEntityFormat.getRuleInstanceList();
        DqdAggregation[] aggregations = centralEntityFormat.getAggregationList();
        int ruleInstanceCount = ruleInstances.length;
        int aggregationCount = aggregations.length;

        // Combinations are looked up or created per record, so the map's size grows during the
        // loop below.
        IDqdFilterCombinationMap resultsHolder = processing.getFilterCombinations(this.model);
        long count = 0;
        long total = recordHolder.getRecordCount();

        for (IDqdProcRecord rec : recordHolder.createReader()) {
            IDqdFilterCombination results = resultsHolder.getForRecord(rec);

            // add rule results
            int[] ruleResults = rec.getRuleResults();

            IDqdRuleResultsCounter[] rrc = results.getRuleResultsCounters();
            // Assumes the record's rule results array and the combination's counter array both
            // follow the order of the format's rule instance list, index for index.
            for (int i = 0; i < ruleInstanceCount; i++) {
                rrc[i].addResult(ruleResults[i]);
            }

            // add aggregation results
            Boolean[] aggResults = rec.getAggResults();

            IDqdFilterCombination.IDqdAggregationResults[] ar = results.getAggregationResults();
            // Same index alignment as the rule loop, using the format's aggregation list; a true
            // flag counts as valid and false counts as invalid.
            for (int i = 0; i < aggregationCount; i++) {
                if (aggResults[i]) {
                    ar[i].addValid();
                } else {
                    ar[i].addInvalid();

                }

            }

            count++;
            // Reports progress after every 1000th record, for example after records 1000 and 2000,
            // so a 2500-record entity gets two interim updates.
            if ((count % 1000) == 0) {
                progressReporter.setDetail(MessageFormat.format("{0}/{1} records in {2} filterCombinations", count, total, resultsHolder.size()));

            }

        }

        long fcCount = resultsHolder.size();
        long fcLimit = processing.getPreferences().getFilterCombinationLimit();
        progressReporter.setDetail(MessageFormat.format("{0} record(s) in {1} filterCombinations", total, fcCount));

        // The limit is checked only after all records have been counted; with a limit of 100 and
        // 101 combinations the task fails and computeParents is never reached.
        if (fcCount > fcLimit) {
            throw new DqdProcessingException("filterCombinationLimit ({0}) exceeded: {1} filterCombinations found", new Object[]{fcLimit, fcCount});

        }
        // Runs last, once every record has been added to its combination.
        resultsHolder.computeParents();

    }

}
