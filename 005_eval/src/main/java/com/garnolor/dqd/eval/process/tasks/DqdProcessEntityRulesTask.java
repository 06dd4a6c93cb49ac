/*
 * Evaluates all rules configured on one entity against the records in that entity's holder, and
 * writes the evaluated records back through the holder's writer. Records are read in fixed-size
 * batches, and each batch passes through the rule runtimes in order. Flow runtimes are initiated
 * before the first batch and disposed after the last, even when processing fails.
 */
package com.garnolor.dqd.eval.process.tasks;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.parameters.DqdRuntimeParameters;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.eval.factory.IDqdEvalRuntimeFactory;
import com.garnolor.dqd.eval.rules.IDqdFlowRuleRuntime;
import com.garnolor.dqd.eval.rules.IDqdRecordRuleRuntime;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Processing task to evaluate the rule runtimes that are configured on a {@link DqdModelEntity}.
 */
public class DqdProcessEntityRulesTask implements IDqdProcessingTask<IDqdProcessing>
{
    private final DqdModelEntity entity;
    private final DqdProcRecordFormat format;
    /**
     * One runtime per rule instance, in the order returned by getAllRuleInstances. That order is
     * also the evaluation order used by runRules.
     */
    private final IDqdRuleRuntimeBase[] runtimes;

    /**
     * All runtimes are created eagerly, so a rule the factory cannot build raises
     * DqdConfigException here rather than during run.
     */
    public DqdProcessEntityRulesTask(IDqdEvalRuntimeFactory factory,
                    DqdModelEntity entity,
                    DqdProcRecordFormat format)
                    throws DqdConfigException
    {
        this.entity = entity;
        this.format = format;
        List<IDqdRule.IDqdRuleInstance> instances = entity.getAllRuleInstances();
        runtimes = new IDqdRuleRuntimeBase[instances.size()];
        for (int i = 0; i < runtimes.length; i++)
        {
            runtimes[i] = factory.createRuntime(instances.get(i), format);
        }
    }

    /**
     * For an entity named Customer this yields ProcessRules(Customer).
     */
    public String getName()
    {
        return "ProcessRules(" + entity.getName() + ")";
    }

    /**
     * With a batch size of 100 and 250 records, two full batches are evaluated and reported as
     * 100/250 and 200/250. The remaining 50 then form a final batch, and the detail ends as 250
     * record(s).
     */
    @Override
    public void run(IDqdProcessing processing,
                    IDqdHolderProvider holderProvider,
                    IDqdProcessingReporter progressReporter)
                    throws DqdException
    {
        try
        {
            IDqdRecordHolder recordHolder = (IDqdRecordHolder) holderProvider.getHolder(entity);
            int batchSize = DqdRuntimeParameters.DQD_RULE_BATCH_SIZE;
            int count = 0;
            long totalCount = 0;

            // Flow runtimes must be initiated before any batch reaches them, while record runtimes
            // need no setup.
            initFlowRuntimes();

            IDqdRecordHolder.IDqdRecordWriter writer = recordHolder.createWriter();
            // The same array is reused for every full batch, so after the loop its tail may still
            // hold records from the previous batch.
            IDqdProcRecord[] batch = new IDqdProcRecord[batchSize];
            for (IDqdProcRecord record : recordHolder.createReader())
            {
                batch[count++] = record;
                if (count == batchSize)
                {
                    runRules(batch, writer);
                    totalCount += count;
                    count = 0;
                    progressReporter.setDetail(MessageFormat.format("{0}/{1} record(s)",
                                                                    totalCount,
                                                                    recordHolder.getRecordCount()));
                }
            }

            // The partial batch is copied into an exactly sized array because the flow holder
            // expects all input to be read and all output slots to be filled. Passing the reused
            // array would also send its stale tail through the rules and the writer again.
            if (count > 0)
            {
                IDqdProcRecord[] lastBatch = new IDqdProcRecord[count];
                System.arraycopy(batch, 0, lastBatch, 0, count);
                runRules(lastBatch, writer);
                totalCount += count;
            }
            writer.close();
            progressReporter.setDetail(MessageFormat.format("{0} record(s)", totalCount));
        }
        finally
        {
            // Runs whether or not evaluation succeeded, so flow runtimes are also disposed on
            // failure.
            disposeRuntimes(progressReporter);
        }
    }

    private void initFlowRuntimes()
                    throws DqdException
    {
        for (IDqdRuleRuntimeBase runtime : runtimes)
        {
            if (runtime instanceof IDqdFlowRuleRuntime)
                ((IDqdFlowRuleRuntime) runtime).initiate();
        }
    }

    /**
     * Runtimes are applied one after another over the whole batch, not record by record. After
     * each flow runtime, batch is replaced by that runtime's output, so later runtimes and the
     * writer see the records it wrote, in its order.
     */
    private void runRules(IDqdProcRecord[] batch,
                    IDqdRecordHolder.IDqdRecordWriter writer)
                    throws DqdException
    {
        for (IDqdRuleRuntimeBase runtime : runtimes)
        {
            if (runtime instanceof IDqdRecordRuleRuntime)
            {
                IDqdRecordRuleRuntime r = (IDqdRecordRuleRuntime) runtime;
                for (IDqdProcRecord rec : batch)
                {
                    r.evaluate(rec);
                }
            }
            else if (runtime instanceof IDqdFlowRuleRuntime)
            {
                IDqdFlowRuleRuntime r = (IDqdFlowRuleRuntime) runtime;
                // A fresh holder is needed per flow runtime because its read and write positions
                // start at zero and only move forward.
                TheBatchSource source = new TheBatchSource(batch);
                r.run(source, source);
                // Throws IllegalStateException unless the flow runtime read all input and wrote
                // exactly as many records.
                batch = source.getResultBatch();
            }
        }

        for (IDqdProcRecord rec : batch)
        {
            writer.addRecord(rec);
        }
    }

    /**
     * Each dispose failure becomes a warning, so the remaining runtimes are still disposed and no
     * exception from run is replaced.
     */
    private void disposeRuntimes(IDqdProcessingReporter progressReporter)
    {
        for (IDqdRuleRuntimeBase runtime : runtimes)
        {
            if (runtime instanceof IDqdFlowRuleRuntime)
            {
                try
                {
                    ((IDqdFlowRuleRuntime) runtime).dispose();
                }
                catch (Exception e)
                {
                    progressReporter.warn("Cannot dispose flow rule runtime", e);
                }
            }
        }
    }

    /**
     * Serves one batch as both the input and the output holder of a flow runtime. Reads walk the
     * input array, writes fill an output array of equal length, and getResultBatch returns that
     * output once both are complete.
     */
    private class TheBatchSource implements IDqdRecordHolder, IDqdRecordHolder.IDqdDirectRecordAccessor, Iterable<IDqdProcRecord>, IDqdRecordHolder.IDqdRecordWriter
    {
        private final IDqdProcRecord[] input;
        private final IDqdProcRecord[] output;
        /**
         * Shared by all iterators, so a second iterator resumes where an earlier one stopped.
         */
        private int inpPos = 0;
        private int outPos = 0;

        private TheBatchSource(IDqdProcRecord[] batch)
        {
            this.input = batch;
            this.output = new IDqdProcRecord[batch.length];
        }

        @Override
        public void addRecord(IDqdProcRecord rec)
        {
            // Writing more records than the batch holds fails immediately instead of growing the
            // output.
            if (outPos < output.length)
                output[outPos++] = rec;
            else
                throw new ArrayIndexOutOfBoundsException("rule output has more than " + input.length + " records");
        }

        @Override
        public DqdProcRecordFormat getFormat()
        {
            return format;
        }

        /**
         * Random access by index neither uses nor moves the read position.
         */
        public IDqdProcRecord getRecord(int pos)
        {
            return input[pos];
        }

        @Override
        public Iterator<IDqdProcRecord> iterator()
        {
            return new Iterator<IDqdProcRecord>() {

                @Override
                public boolean hasNext()
                {
                    return inpPos < input.length;
                }

                @Override
                public IDqdProcRecord next()
                {
                    if (hasNext())
                        return input[inpPos++];
                    else
                        return null;
                }
            };
        }

        /**
         * Reader and writer are this same object, so the runtime works directly on the batch
         * arrays.
         */
        @Override
        public Iterable<IDqdProcRecord> createReader()
                        throws DqdException
        {
            return this;
        }

        @Override
        public IDqdRecordHolder.IDqdRecordWriter createWriter()
                        throws DqdException
        {
            return this;
        }

        @Override
        public long getRecordCount()
        {
            return input.length;
        }

        public long getWrittenRecordCount()
        {
            return outPos;
        }

        @Override
        public void close()
                        throws DqdException
        {
        }

        protected IDqdProcRecord[] getResultBatch()
        {
            if ((outPos < output.length) || (inpPos < input.length))
                throw new IllegalStateException("rule input/output inconsistency, read " + inpPos + ", written " + outPos);
            return output;
        }
    }

}
