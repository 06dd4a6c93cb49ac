// Stand-in for the host platform: runs a plan of the plan-engine stand-in on Spark. Each partition
// of the (tagged, united) input RDDs is one run of the plan, its records fed to the input steps
// and the output steps' records collected; a plan without inputs runs once, in one task. Output
// records keep the outer record of the input records they come from. Executors run in this JVM
// and find the loaded plan by the driver's key (a cluster would ship the plan file instead).
package com.garnolor.dqc.spark;

import com.garnolor.dqc.hadoop.plan.PlanResource;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.elements.steps.refs.StepMode;
import com.garnolor.dqc.model.environment.IProcessContextSpi;
import com.garnolor.dqc.processor.engine.IProcessorEngineReporter;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.processor.internal.runner.ProcessStepMessenger;
import com.garnolor.dqc.spark.resources.ResourceRegistry;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.SparkRdd;
import com.garnolor.dqc.tasks.common.spark.SparkRecord;
import com.garnolor.dqc.tasks.common.usersteps.IComponentRecord;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

import scala.Tuple2;

public class SparkPlanDriver implements ISparkPlanDriver {

    private static final Map<String, SparkPlanDriver> DRIVERS = new ConcurrentHashMap<>();

    private final String key = UUID.randomUUID().toString();
    private final String name;
    private final IModel model;
    private final Map<String, Object> params;
    private final IProcessContextSpi spi;
    private final Map<String, IRecordFormat> inputs = new LinkedHashMap<>();
    private final Map<String, IRecordFormat> outputs = new LinkedHashMap<>();

    SparkPlanDriver(String name, IModel model, Map<String, String> params, IProcessContextSpi spi) {
        this.name = name;
        this.model = model;
        this.params = new HashMap<>(params);
        this.spi = spi;
        for (IStepReference sr : model.getSteps()) {
            if (sr.isDisabled() || sr.getMode() == StepMode.BYPASS) {
                continue;
            }
            Object step = sr.getStep();
            if (step instanceof InputStep) {
                StandardRecordFormat srf = new StandardRecordFormat();
                for (ColumnDef cd : ((InputStep) step).getColumns()) {
                    srf.addColumn(new ColumnInfo(cd.getType(), cd.getName(), AccessMode.RW));
                }
                srf.lock();
                inputs.put(((InputStep) step).getId(), srf);
            } else if (step instanceof OutputStep) {
                outputs.put(((OutputStep) step).getId(), ((OutputStep) step).outputFormat());
            }
        }
        DRIVERS.put(key, this);
    }

    public static SparkPlanDriver create(Configuration conf, SparkConf sparkConf, IProcessContextSpi spi, PlanResource plan) {
        return new SparkPlanDriver(plan.getPlanInfo().getName(), plan.getModel(), plan.getPlanInfo().getParams(), spi);
    }

    @Override
    public Map<String, IRecordFormat> getInputs() {
        return inputs;
    }

    @Override
    public Map<String, IRecordFormat> getOutputs() {
        return outputs;
    }

    /**
     * The plans read and write their files in their steps: no resource to add.
     */
    @Override
    public void configureResources(ResourceRegistry registry, Configuration conf) {
    }

    @Override
    public Map<String, IRdd<SparkRecord>> run(JavaSparkContext jsc, Map<String, IRdd<SparkRecord>> inputRdds) {
        List<String> inIds = new ArrayList<>();
        JavaRDD<Tuple2<Integer, SparkRecord>> base = null;
        for (Map.Entry<String, IRdd<SparkRecord>> e : inputRdds.entrySet()) {
            if (!inputs.containsKey(e.getKey())) {
                throw new IllegalArgumentException("Plan " + name + " has no input " + e.getKey());
            }
            final int idx = inIds.size();
            inIds.add(e.getKey());
            JavaRDD<Tuple2<Integer, SparkRecord>> tagged = ((SparkRdd<SparkRecord>) e.getValue().toRdd()).javaRdd().map(r -> new Tuple2<>(idx, r));
            base = base == null ? tagged : base.union(tagged);
        }
        if (base == null) {
            base = jsc.parallelize(Collections.emptyList(), 1);
        }
        final String driverKey = key;
        final String[] inArr = inIds.toArray(new String[0]);
        final String[] outArr = outputs.keySet().toArray(new String[0]);
        JavaRDD<Tuple2<Integer, SparkRecord>> results = base.mapPartitions(it -> DRIVERS.get(driverKey).runPartition(inArr, outArr, it));
        if (outArr.length > 1) {
            results.cache();
        }
        Map<String, IRdd<SparkRecord>> out = new LinkedHashMap<>();
        for (int i = 0; i < outArr.length; i++) {
            final int idx = i;
            out.put(outArr[i], new SparkRdd<>(results.filter(t -> t._1() == idx).map(Tuple2::_2)));
        }
        return out;
    }

    private Iterator<Tuple2<Integer, SparkRecord>> runPartition(String[] inIds, String[] outIds, Iterator<Tuple2<Integer, SparkRecord>> it) throws Exception {
        Map<String, List<SparkRecord>> in = new HashMap<>();
        while (it.hasNext()) {
            Tuple2<Integer, SparkRecord> t = it.next();
            in.computeIfAbsent(inIds[t._1()], k -> new ArrayList<>()).add(t._2());
        }
        Map<String, List<IRecord>> out = new HashMap<>();
        ProcessorEngine.Runner runner = ProcessorEngine.INSTANCE.createRunner(model, 1, spi.getLogger(), spi.getObjectStorageContext());
        try {
            for (ProcessStepMessenger node : runner.getRuntimeModel().getNodes(false)) {
                Object step = node.getStep();
                if (step instanceof InputStep.InputStepInstance) {
                    InputStep.InputStepInstance input = (InputStep.InputStepInstance) step;
                    List<IRecord> records = new ArrayList<>();
                    for (SparkRecord sr : in.getOrDefault(node.getId(), Collections.emptyList())) {
                        IRecord rec = input.createRecord(sr.getOuterRecord());
                        for (int c = 0; c < sr.getData().length; c++) {
                            rec.internalSet(c, sr.getData()[c]);
                        }
                        records.add(rec);
                    }
                    input.connect(new Source(records));
                } else if (step instanceof OutputStep.OutputStepInstance) {
                    List<IRecord> records = new ArrayList<>();
                    out.put(node.getId(), records);
                    ((OutputStep.OutputStepInstance) step).connect(new Sink(records));
                }
            }
            ErrorReporter reporter = new ErrorReporter();
            runner.run(params, null, reporter);
            if (reporter.message != null) {
                throw new IllegalStateException("Plan " + name + " failed: " + reporter.message, reporter.cause);
            }
        } finally {
            runner.stop();
        }
        List<Tuple2<Integer, SparkRecord>> result = new ArrayList<>();
        for (int i = 0; i < outIds.length; i++) {
            int width = outputs.get(outIds[i]).getColumns().length;
            for (IRecord rec : out.getOrDefault(outIds[i], Collections.emptyList())) {
                Object[] values = new Object[width];
                for (int c = 0; c < width; c++) {
                    values[c] = rec.internalGet(c);
                }
                IRecord outer = rec instanceof IComponentRecord ? ((IComponentRecord) rec).getOuterRecord() : null;
                result.add(new Tuple2<>(i, new SparkRecord(0, values, outer instanceof SparkRecord ? (SparkRecord) outer : null)));
            }
        }
        return result.iterator();
    }

    private static class Source implements IQueueOutputEndpoint {
        private List<IRecord> records;

        Source(List<IRecord> records) {
            this.records = records;
        }

        @Override
        public IRecord[] getBatch() {
            IRecord[] batch = records == null ? null : records.toArray(new IRecord[0]);
            records = null;
            return batch;
        }

        @Override
        public boolean isClosed() {
            return records == null;
        }

        @Override
        public void close() {
            records = null;
        }
    }

    private static class Sink implements IQueueInputEndpoint {
        private final List<IRecord> records;
        private boolean closed;

        Sink(List<IRecord> records) {
            this.records = records;
        }

        @Override
        public void putBatch(IRecord[] batch) {
            Collections.addAll(records, batch);
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    private static class ErrorReporter implements IProcessorEngineReporter {
        private String message;
        private Throwable cause;

        @Override
        public void log(ReportLevel level, String[] trace, String message, Throwable cause) {
            error(level, message, cause);
        }

        @Override
        public void reportError(ReportLevel level, String[] path, String key, Object[] params, Throwable cause) {
            error(level, key, cause);
        }

        @Override
        public void reportError(ReportLevel level, String[] path, String key, Object[] params, String detail) {
            error(level, key + ": " + detail, null);
        }

        private void error(ReportLevel level, String message, Throwable cause) {
            if (level == ReportLevel.ERROR) {
                this.message = message;
                this.cause = cause;
            }
        }
    }
}
