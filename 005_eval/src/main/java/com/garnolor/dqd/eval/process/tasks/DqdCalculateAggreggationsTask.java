/*
 * Evaluates a tree of aggregations on every record of a central entity and writes each record back
 * with one pass/fail flag per aggregation level. run gets the entity's holder, builds one
 * calculator tree for the configured aggregation, and streams records from the holder's reader to
 * a writer on the same holder. It reports progress every 1000 records. Each calculator first
 * evaluates its nested aggregations, then checks its own main-dimension rule results, and stores
 * the combined flag through an aggregation binding.
 */
package com.garnolor.dqd.eval.process.tasks;

import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.IDqdRecordHolder.IDqdRecordWriter;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat.AggregationBinding;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat.RuleBinding;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DqdCalculateAggreggationsTask implements IDqdProcessingTask<IDqdProcessing> {

    private final DqdModelEntity centralEntity;
    private final DqdAggregation aggregation;

    public DqdCalculateAggreggationsTask(DqdModelEntity centralEntity, DqdAggregation aggregation) {
        this.centralEntity = centralEntity;
        this.aggregation = aggregation;
    }

    public String getName() {
        return "CalculateAggreggations";
    }

    @Override
    public void run(IDqdProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
        IDqdHolder holder = holderProvider.getHolder(centralEntity);
        DqdProcRecordFormat format = holder.getFormat();
        // The holder returned for this entity must also be a record holder, or this cast throws
        // ClassCastException.
        IDqdRecordHolder recordHolder = (IDqdRecordHolder) holder;
        IDqdRecordWriter writer = recordHolder.createWriter();
        // The calculator tree and all its bindings are resolved against the format once, before
        // any record is read.
        DqdAggregationCalculator aggCalculator = new DqdAggregationCalculator(aggregation, format);

        long count = 0;
        long total = recordHolder.getRecordCount();
        for (IDqdProcRecord record : recordHolder.createReader()) {
            aggCalculator.calculate(record);
            writer.addRecord(record);

            count++;
            // Progress appears every 1000 records: for 2500 records, details are set at 1000 and
            // 2000, then replaced by the final count.
            if (count % 1000 == 0) {
                progressReporter.setDetail(MessageFormat.format("{0}/{1}", count, total));
            }
        }
        writer.close();

        progressReporter.setDetail(MessageFormat.format("{0} record(s)", total));
    }


    /**
     * One node per aggregation; child calculators mirror the nesting of getAggregations().
     */
    private class DqdAggregationCalculator {

        private final RuleBinding[] ruleBindings;
        private final IDqdRuleResultConvertor[] ruleConvertors;
        private final DqdAggregationCalculator[] aggCalculators;
        private final AggregationBinding aggBinding;

        public DqdAggregationCalculator(final DqdAggregation aggregation, final DqdProcRecordFormat format) {
            // Children are built recursively in getAggregations() order before this node's own
            // rule bindings.
            this.aggCalculators = new DqdAggregationCalculator[aggregation.getAggregations().size()];
            int idx = 0;
            for (DqdAggregation agg: aggregation.getAggregations()) {
                aggCalculators[idx++] = new DqdAggregationCalculator(agg, format);
            }

            List<RuleBinding> ruleBindingList = new ArrayList<>();
            List<IDqdRuleResultConvertor> convertorList = new ArrayList<>();
            for (IDqdRule.IDqdRuleInstance ruleInstance: aggregation.getRuleInstances()) {
                // Only rules whose dimension is the main dimension take part. Bindings and
                // convertors are added in pairs, so index i in both arrays refers to the same rule
                // instance.
                if (ruleInstance.getRule().getDimension().isMainDimension()) {
                    ruleBindingList.add(format.createRuleBinding(ruleInstance));
                    convertorList.add(format.getResultConvertor(ruleInstance));
                }
            }
            ruleBindings = ruleBindingList.toArray(new RuleBinding[ruleBindingList.size()]);
            ruleConvertors = convertorList.toArray(new IDqdRuleResultConvertor[convertorList.size()]);

            aggBinding = format.createAggregationBinding(aggregation);
        }

        public boolean calculate(IDqdProcRecord record) {
            boolean valid = true;
            // Each child's calculate runs before the && is evaluated, so every nested aggregation
            // gets its flag written even after an earlier one failed.
            for (DqdAggregationCalculator aggCalculator: aggCalculators) {
                boolean aggregationValid = aggCalculator.calculate(record);
                valid = valid && aggregationValid;
            }

            // Own rules are checked only when all children passed; the first invalid result ends
            // the check. Example: children true and true, rule results valid then invalid gives
            // false.
            if (valid) {
                for (int i = 0; i < ruleBindings.length; i++) {
                    int result = ruleBindings[i].getRuleResult(record);
                    if (ruleConvertors[i].isInvalid(result)) {
                        valid = false;
                        break;
                    }
                }
            }

            // The flag is written on every call, both true and false, so every level of the tree
            // gets a result on every record.
            aggBinding.setAggResult(record, valid);
            return valid;
        }
    }
}
