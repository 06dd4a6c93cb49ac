/*
 * Feeds records from a DQD record holder into an input step, acting as the engine's pull-side
 * queue. Each getBatch drains up to 100 records from the source. Each record gets an outer record
 * from the chosen strategy and becomes a plan record through the step. It is then registered with
 * the assigner before joining the batch. Holders that allow direct access get empty outer records;
 * other holders get records that wrap the DQD record.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqd.commons.DqdRecordSource;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;
import com.garnolor.dqd.eval.process.DqdRecordWrapFormat;

class DqdLocalPlanInputQueue implements IQueueOutputEndpoint {
    private final IDqdPlanExecutorProvider.IDqdPlanAssign ass;
    private final InputStep.InputStepInstance step;
    private final IDqdHolder.IDqdRecordSource source;
    private final IDqdPlanOuterRecordCreatorStrategy strategy;
    /**
     * Set once the source runs dry or close is called. From then on, getBatch returns null without
     * reading the source.
     */
    private boolean closed = false;

    DqdLocalPlanInputQueue(IDqdPlanExecutorProvider.DqdPlanEndpoint<IDqdRecordHolder> input, InputStep.InputStepInstance step) throws DqdException {
        this.ass = input.getAssigner();
        this.step = step;
        this.source = new DqdRecordSource(input.getHolder());
        this.strategy = createStrategy(input.getHolder(), this.source);
    }

    private static IDqdPlanOuterRecordCreatorStrategy createStrategy(IDqdRecordHolder holder, IDqdHolder.IDqdRecordSource source) {
        return (holder instanceof IDqdRecordHolder.IDqdDirectRecordAccessor ? new DqdEmptyOuterRecordCreatorStrategy() : new DqdWrapOuterRecordCreatorStrategy(new DqdRecordWrapFormat(source.getFormat().getSerializer())));
    }

    public IRecord[] getBatch() throws InterruptedException {
        if (this.closed) {
            return null;
        } else {
            IRecord[] out = new IRecord[100];
            int i = 0;

            // With 250 records available, the calls return 100, then 100, then a copied batch of
            // 50 that also closes the queue; the next call returns null. With exactly 100
            // remaining, a call returns a full batch and the next returns null.
            while (true) {
                IDqdProcRecord dqdRecord;
                if ((dqdRecord = this.source.nextRecord()) != null) {
                    IRecord outerRecord = this.strategy.createOuterRecord(dqdRecord);
                    IRecord planRecord = this.step.createRecord(outerRecord);
                    // Each plan record is passed to the assigner together with the DQD record it
                    // was built from.
                    this.ass.assignInput(planRecord, dqdRecord);
                    out[i++] = planRecord;
                    if (i >= out.length) {
                        break;
                    }
                    continue;
                }

                if (i >= out.length) {
                    return out;
                }

                this.closed = true;
                if (i <= 0) {
                    return null;
                }

                IRecord[] out1 = new IRecord[i];
                System.arraycopy(out, 0, out1, 0, i);
                return out1;
            }

            return out;
        }
    }

    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return this.closed;
    }
}
