/*
 * Runs a Spark plan driver over record holders. Each input holder's RDD is mapped into plan
 * records sized to the driver's input format. Input resources are processed, then the driver runs,
 * then output resources are processed. Each returned RDD is mapped back into processing records
 * and stored in the matching output holder. The original processing record rides along in each
 * plan record as a one-element outer record, so the output mapping can recover it. Any exception
 * is rethrown wrapped in DqdException.
 */
package com.garnolor.dqd.spark.engine.process;

import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.spark.ISparkPlanDriver;
import com.garnolor.dqc.spark.resources.ISparkResource;
import com.garnolor.dqc.spark.resources.ResourceRegistry;
import com.garnolor.dqc.spark.resources.ResourceRegistry.ResourceEndPoint;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqc.tasks.common.spark.SparkRecord;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider.DqdPlanEndpoint;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider.IDqdPlanAssign;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider.IDqdPlanExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaSparkContext;

public class DqdSparkPlanExecutor implements IDqdPlanExecutor {

    private final ISparkPlanDriver driver;
    private final Configuration conf;
    private final JavaSparkContext jsc;


    public DqdSparkPlanExecutor(ISparkPlanDriver driver, Configuration conf, JavaSparkContext jsc) {
        this.driver = driver;
        this.conf = conf;
        this.jsc = jsc;
    }


    public void run(Map<String, DqdPlanEndpoint<?>> inputs, Map<String, DqdPlanEndpoint<?>> outputs, Map<String, Object> params) throws DqdException {

        try {

            Map<String, IRdd<SparkRecord>> inpRdds = new HashMap<>();
            Map<String, IRecordFormat> inpFmts = driver.getInputs();
            for (Map.Entry<String, DqdPlanEndpoint<?>> me : inputs.entrySet()) {
                String id = me.getKey();
                // Unchecked cast: every input endpoint must carry a DqdRddHolder.
                DqdPlanEndpoint<DqdRddHolder> input = (DqdPlanEndpoint<DqdRddHolder>) me.getValue();
                DqdRddHolder holder = input.getHolder();
                IRdd<IDqdProcRecord> rdd = holder.getRdd();
                // The input id must be one the driver declares; its format's column count sizes
                // the data array of each plan record, for example 5 columns gives an Object[5].
                IRecordFormat planFormat = inpFmts.get(id);
                int numCols = planFormat.getColumns().length;
                inpRdds.put(id, rdd.map(new InputMapFunction(numCols, input.getAssigner())));
            }

            ResourceRegistry resourceRegistry = new ResourceRegistry();
            // The driver fills the registry with resource endpoints; this must happen before
            // either processResources call reads it.
            driver.configureResources(resourceRegistry, conf);

            processResources(resourceRegistry.getInputResources());

            // The driver receives the mapped input RDDs and returns output RDDs keyed by output
            // id.
            Map<String, IRdd<SparkRecord>> outRdds = driver.run(jsc, inpRdds);

            processResources(resourceRegistry.getOutputResources());

            for (Map.Entry<String, DqdPlanEndpoint<?>> me : outputs.entrySet()) {
                String id = me.getKey();
                // Each requested output id must be present in the driver's result map.
                IRdd<SparkRecord> rdd = outRdds.get(id);
                DqdPlanEndpoint<DqdRddHolder> output = (DqdPlanEndpoint) me.getValue();
                DqdRddHolder holder = output.getHolder();
                // setRdd also clears the holder's cached record count.
                holder.setRdd(rdd.map(new OutputMapFunction(output.getAssigner())));
            }
        } catch (Exception ex) {
            // Checked and runtime exceptions alike are wrapped, with the original kept as the
            // cause.
            throw new DqdException(ex);
        }
    }

    private void processResources(Map<String, ResourceEndPoint> epsMap) throws Exception {

        // Each endpoint gets a new resource from the registry, which then processes one batch with
        // the shared Spark context and configuration.
        for (ResourceEndPoint ep : epsMap.values()) {
            ISparkResource res = ResourceRegistry.createResource(ep);
            res.processBatch(jsc, conf, ep);
        }
    }

    public void dispose() {
    }



    /**
     * Converts one processing record into a plan record, using the assigner to fill the plan
     * columns.
     */
    private static class InputMapFunction implements IRddFunction<IDqdProcRecord, SparkRecord> {

        private static final long serialVersionUID = -237676507402590162L;
        private final IDqdPlanAssign ass;
        private final int numCols;

        private InputMapFunction(int numCols, IDqdPlanAssign ass) {
            this.numCols = numCols;
            this.ass = ass;
        }


        @Override
        public SparkRecord call(IDqdProcRecord dqdRecord) throws Exception {
            Object[] data = new Object[numCols];
            // The plan record starts with an empty data array of numCols slots; its outer record
            // holds the source processing record as its only element.
            SparkRecord planRecord = new SparkRecord(0, data, new SparkRecord(0, new Object[] { dqdRecord }));
            // The assigner copies values from the processing record into the plan record's data
            // array.
            ass.assignInput(planRecord, dqdRecord);
            return planRecord;
        }

    }



    private static class OutputMapFunction implements IRddFunction<SparkRecord, IDqdProcRecord> {

        private static final long serialVersionUID = -8804259253328035006L;
        private final IDqdPlanAssign ass;

        private OutputMapFunction(IDqdPlanAssign ass) {
            this.ass = ass;
        }


        @Override
        public IDqdProcRecord call(SparkRecord planRecord) throws Exception {
            // Stays null when the plan record has no outer record or the outer data is not a
            // single element; the assigner then receives null.
            IDqdProcRecord dqdRecord = null;
            SparkRecord outer = (SparkRecord) planRecord.getOuterRecord();
            if (outer != null) {
                Object[] data = outer.getData();
                // The length check matches the one-element array built in InputMapFunction.
                if (data != null && data.length == 1) {
                    dqdRecord = (IDqdProcRecord) data[0];
                }
            }
            return ass.assignOutput(dqdRecord, planRecord);
        }
    }

}
