// Stand-in for the host platform: plan step "output"; hands its input's records to the endpoint
// connected for a run, or else keeps them as a record-cache output.
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.processor.internal.plan.PlanModel;
import com.garnolor.dqc.processor.internal.plan.PlanStepConfig;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class OutputStep extends PlanStepConfig {
    private static final int BATCH = 100;

    public OutputStep(PlanModel model, Element element) {
        super(model, element);
    }

    public IRecordFormat outputFormat() {
        return format;
    }

    @Override
    protected void link(IRecordFormat input) {
        format = input;
    }

    @Override
    public StepInstance createInstance() {
        return new OutputStepInstance();
    }

    public class OutputStepInstance extends StepInstance implements IRecordCacheOutputStep {
        private IQueueInputEndpoint target;
        private final List<StepDataRecord> cache = new ArrayList<>();
        private int next;

        public void connect(IQueueInputEndpoint target) {
            this.target = target;
        }

        @Override
        public synchronized long getRecordCount() {
            return cache.size();
        }

        @Override
        public synchronized StepDataRecord getDataRecord() throws ProcessingException {
            if (next >= cache.size()) {
                throw new ProcessingException("No more records in output " + id);
            }
            return cache.get(next++);
        }

        @Override
        public synchronized void beginRun() {
            cache.clear();
            next = 0;
        }

        @Override
        public synchronized List<IRecord> process(List<IRecord> input, RunContext ctx) throws Exception {
            if (target != null) {
                for (int i = 0; i < input.size(); i += BATCH) {
                    target.putBatch(input.subList(i, Math.min(input.size(), i + BATCH)).toArray(new IRecord[0]));
                }
                target.close();
                return input;
            }
            ColumnInfo[] cols = format.getColumns();
            for (IRecord rec : input) {
                StepDataRecord sdr = new StepDataRecord();
                for (int i = 0; i < cols.length; i++) {
                    sdr.setValue(cols[i].getName(), rec.internalGet(i));
                }
                cache.add(sdr);
            }
            return input;
        }

        @Override
        public synchronized void endRun() {
            if (target != null && !target.isClosed()) {
                target.close();
            }
            target = null;
        }
    }
}
