// Stand-in for the host platform: plan step "input"; its records come from the endpoint connected
// for a run, or else from the records added to it as a record-cache input.
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.processor.internal.plan.PlanModel;
import com.garnolor.dqc.processor.internal.plan.PlanRecord;
import com.garnolor.dqc.processor.internal.plan.PlanStepConfig;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class InputStep extends PlanStepConfig {
    private final ColumnDef[] columns;

    public InputStep(PlanModel model, Element element) {
        super(model, element);
        this.columns = readColumns();
    }

    public ColumnDef[] getColumns() {
        return columns;
    }

    @Override
    protected boolean needsInput() {
        return false;
    }

    @Override
    protected void link(IRecordFormat input) {
        format = formatOf(new ColumnInfo[0], columns);
    }

    @Override
    public StepInstance createInstance() {
        return new InputStepInstance();
    }

    public class InputStepInstance extends StepInstance implements IRecordCacheInputStep {
        private IQueueOutputEndpoint source;
        private final List<StepDataRecord> cache = new ArrayList<>();

        public void connect(IQueueOutputEndpoint source) {
            this.source = source;
        }

        public IRecord createRecord(IRecord outer) {
            return new PlanRecord(format, outer);
        }

        @Override
        public synchronized void addDataRecord(StepDataRecord record) {
            cache.add(record);
        }

        @Override
        public synchronized List<IRecord> process(List<IRecord> input, RunContext ctx) throws Exception {
            List<IRecord> out = new ArrayList<>();
            if (source != null) {
                for (IRecord[] batch = source.getBatch(); batch != null; batch = source.getBatch()) {
                    out.addAll(Arrays.asList(batch));
                }
                return out;
            }
            for (StepDataRecord sdr : cache) {
                IRecord rec = createRecord(null);
                for (Map.Entry<String, Object> e : sdr.asMap().entrySet()) {
                    ColumnInfo ci = format.getColumnByName(e.getKey());
                    if (ci == null) {
                        throw new IllegalArgumentException("Input " + id + " has no column " + e.getKey());
                    }
                    format.createBinding(e.getKey(), ci.getAccessMode()).set(rec, convert(e.getValue(), ci.getType()));
                }
                out.add(rec);
            }
            return out;
        }

        @Override
        public synchronized void endRun() {
            source = null;
            cache.clear();
        }
    }
}
