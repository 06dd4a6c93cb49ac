/*
 * Rewrites every record of an entity so that it carries the names of the rules it passed and of
 * those it failed, each as a semicolon-separated list. The constructor resolves one result binding
 * per rule instance. run then streams the holder's records through processRecord into a writer on
 * the same holder.
 */
package com.garnolor.dqd.eval.process.tasks;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.model.DqdModelEntity;

import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Processing task that stores, for each record, the names of the valid and of the invalid rules as semicolon separated lists.
 */
public class DqdRuleResultsTask implements IDqdProcessingTask<IDqdProcessing>
{
    protected final DqdModelEntity entity;
    /**
     * Pairs each rule name with the binding that reads that rule's result from a record, in the
     * order of getRuleInstances. This is also the order of the names in the lists.
     */
    protected final Collection<AbstractMap.SimpleEntry<String, DqdProcRecordFormat.RuleBinding>> bindings = new ArrayList<>();

    public DqdRuleResultsTask(DqdModelEntity entity, DqdProcRecordFormat format)
    {
        this.entity = entity;

        entity.getRuleInstances().stream().forEach(ri -> bindings.add(new AbstractMap.SimpleEntry<>(ri.getName(), format.createRuleBinding(ri))));
    }

    public String getName()
    {
        return "ConcatenateRuleResults";
    }

    @Override
    public void run(IDqdProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException
    {

        IDqdRecordHolder rh = (IDqdRecordHolder) holderProvider.getHolder(entity);
        IDqdRecordHolder.IDqdRecordWriter writer = rh.createWriter();
        long count = 0;
        long total = rh.getRecordCount();
        for (IDqdProcRecord rec : rh.createReader())
        {
            writer.addRecord(processRecord(bindings, rec));
            // Progress is reported every 1000 records, for example 1000/4500 up to 4000/4500.
            if (++count % 1000 == 0)
                progressReporter.setDetail(MessageFormat.format("{0}/{1}", count, total));
        }
        writer.close();
        progressReporter.setDetail(MessageFormat.format("{0} record(s)", total));
    }

    /**
     * A result of 0 counts as valid and any other value as invalid. For rules A, B and C with
     * results 0, 2 and 0, the builders hold ;A;C and ;B, giving valid A;C and invalid B. A new
     * record is built that carries over all other fields of the input record.
     */
    protected static IDqdProcRecord processRecord(Collection<AbstractMap.SimpleEntry<String, DqdProcRecordFormat.RuleBinding>> bindings, IDqdProcRecord rec)
    {
        StringBuilder validRules = new StringBuilder();
        StringBuilder invalidRules = new StringBuilder();
        for (AbstractMap.SimpleEntry<String, DqdProcRecordFormat.RuleBinding> me : bindings)
        {
            (me.getValue().getRuleResult(rec) == 0 ? validRules : invalidRules).append(';').append(me.getKey());
        }
        return new DqdProcRecord(rec.getValues(), rec.getRuleResults(), rec.getAggResults(), rec.getAllChildren(), getRulesResult(validRules),
                getRulesResult(invalidRules), rec.getExplanations(), rec.getScore());
    }

    private static String getRulesResult(StringBuilder sb)
    {
        // Drops the leading separator. A group with no rules gives an empty string.
        return (sb.length() == 0) ? "" : sb.substring(1);
    }
}
