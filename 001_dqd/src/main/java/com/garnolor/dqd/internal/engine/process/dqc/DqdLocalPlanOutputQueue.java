/*
 * Takes batches from an output step and delivers them to a DQD holder, acting as the engine's
 * push-side queue. The holder is used directly when it is a record consumer; otherwise it is
 * wrapped in a DqdRecordConsumer. The chosen strategy converts each plan record to a DQD record.
 * That record goes through the assigner together with the plan record, and the result is added to
 * the consumer.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqd.commons.DqdRecordConsumer;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;

class DqdLocalPlanOutputQueue implements IQueueInputEndpoint {
    private final IDqdPlanExecutorProvider.IDqdPlanAssign ass;
    private final IDqdHolder.IDqdRecordConsumer consumer;
    private final IDqdPlanRecordConverterStrategy strategy;
    private boolean closed = false;

    DqdLocalPlanOutputQueue(IDqdPlanExecutorProvider.DqdPlanEndpoint<IDqdHolder> output) throws DqdException {
        this.ass = output.getAssigner();
        this.consumer = makeConsumer(output);
        this.strategy = createStrategy(this.consumer, output);
    }

    private static IDqdPlanRecordConverterStrategy createStrategy(IDqdHolder.IDqdRecordConsumer consumer, IDqdPlanExecutorProvider.DqdPlanEndpoint<IDqdHolder> output) {
        IDqdHolder holder = output.getHolder();
        return (holder instanceof IDqdRecordHolder.IDqdDirectRecordAccessor ? new DqdDirectAccessRecordConverterStrategy(consumer, (IDqdRecordHolder.IDqdDirectRecordAccessor) holder) : new DqdUnwrapRecordConverterStrategy());
    }

    private static IDqdHolder.IDqdRecordConsumer makeConsumer(IDqdPlanExecutorProvider.DqdPlanEndpoint<IDqdHolder> output) throws DqdException {
        IDqdHolder holder = output.getHolder();
        // A holder that is not a consumer must be an IDqdRecordHolder, or the cast throws
        // ClassCastException.
        return (holder instanceof IDqdHolder.IDqdRecordConsumer ? (IDqdHolder.IDqdRecordConsumer) holder : new DqdRecordConsumer((IDqdRecordHolder) holder));
    }

    public void putBatch(IRecord[] records) {
        // Batches that arrive after close are dropped.
        if (!this.closed) {
            for (IRecord planRecord : records) {
                // Conversion runs before addRecord, which the direct access strategy needs because
                // it reads the consumer's count to pick the holder index.
                IDqdProcRecord dqdRecord = this.strategy.convertRecord(planRecord);
                this.consumer.addRecord(this.ass.assignOutput(dqdRecord, planRecord));
            }

        }
    }

    public void close() {
        // Only a consumer that is a DqdRecordConsumer is closed here; any other consumer is left
        // as it is.
        if (this.consumer instanceof DqdRecordConsumer) {
            ((DqdRecordConsumer) this.consumer).close();
        }

        this.closed = true;
    }

    public boolean isClosed() {
        return this.closed;
    }
}
