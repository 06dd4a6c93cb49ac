/*
 * Drives one Spark processing run. run with a Spark context resolves the effective date and opens
 * a datamart write transaction. For each source model in turn it loads data into per-entity RDD
 * holders, runs the model's task over them, and writes results and drill-through data through the
 * transaction. Holders are created lazily per entity and shared across all models of the run. The
 * transaction commits only after every model finishes; otherwise it is rolled back in the finally
 * block.
 */
package com.garnolor.dqd.spark.engine.process;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqd.commons.IDqdHasher;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration.IDqdSourceModel;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.core.IDqdSystemRtm.IDqdSourceModelRtm;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.datamart.DqdWriteProcessingTransaction;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimePreferences;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider;
import com.garnolor.dqd.spark.engine.IDqdSparkRunContext;
import com.garnolor.dqd.spark.engine.process.dt.DqdSparkDrillThroughRuntime;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.spark.api.java.JavaSparkContext;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DqdSparkProcessing implements IDqdRunnableProcessing {

    private final IDqdSystemRtm system;
    // A copy of the caller's map; a null argument leaves it empty.
    private final Map<String, Object> parameters = new HashMap<>();
    private final DqdDatamart datamart;
    private final DqdSparkDrillThroughRuntime dtRuntime;
    private final IDqdEffectiveDateProvider effectiveDateProvider;
    private final IDqdRuntimePreferences preferences;

    private final DqdRddHolders holders  = new DqdRddHolders();
    private final Map<IDqdSourceModel, IDqdFilterCombinationMap> filterCombinations = new HashMap<>();
    private Date effectiveDate;
    private Date startDate;

    public DqdSparkProcessing(IDqdSystemRtm system, Map<String, String> parameters, DqdDatamart datamart, DqdSparkDrillThroughRuntime dtRuntime, IDqdEffectiveDateProvider effectiveDateProvider, IDqdRuntimePreferences preferences) {
        this.system = system;
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        this.datamart = datamart;
        this.dtRuntime = dtRuntime;
        this.effectiveDateProvider = effectiveDateProvider;
        this.preferences = preferences;
    }

    @Override
    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public IDqdRuntimePreferences getPreferences() {
        return preferences;
    }

    @Override
    public IDqdRecordHolder getRecordHolder(DqdModelEntity entity) {
        throw new UnsupportedOperationException();
    }


    public DqdProcRecordFormat getRecordFormat(DqdModelEntity entity) {
        return system.getEntityFormat(entity);
    }


    @Override
    public IDqdFilterCombinationMap getFilterCombinations(IDqdSourceModel model) {
        return filterCombinations.get(model);
    }


    @Override
    public void setFilterCombinations(IDqdSourceModel model, IDqdFilterCombinationMap filterCombination) {
        filterCombinations.put(model, filterCombination);
    }

    @Override
    public boolean isDrillThroughEnabled() {
        return dtRuntime.isEnabled();
    }


    public IDqdHasher<Object, IDqdProcRecord> createHasher(DqdModelEntity entity, ISerializer keySerializer) throws DqdException {
        throw new UnsupportedOperationException();
    }





    public void run(IDqdProcessingReporter progressReporter) throws DqdException {
        throw new IllegalStateException("implement me ;)");
    }


    public void dispose() {
        system.dispose();
    }


    public void run(JavaSparkContext jsc, Configuration conf, IDqdProcessingReporter progressReporter) throws DqdException {

        boolean ok = false;

        // Set first, so it is recorded even if the run fails.
        startDate = new Date();
        DqdWriteProcessingTransaction wpTransaction = null;
        try {

            effectiveDate = effectiveDateProvider.getEffectiveDate(system.getConfig(), parameters);
            // When the provider returns null, the current time is used.
            if (effectiveDate == null) {
                effectiveDate = new Date();
            }

            wpTransaction = datamart.createWriteProcessingTransaction();
            wpTransaction.prepare(this, system.getConfig());

            try {

                // One run context, shared by every model in this run.
                IDqdSparkRunContext runContext = new SparkRunContext(jsc, conf);

                // Models run in the order given; the first failure stops the loop, and nothing is
                // committed.
                for (IDqdSourceModelRtm model : system.getModels()) {
                    IDqdProcessingReporter prModel = progressReporter.createSubtask("Source model " + model.getCode());
                    prModel.taskStarted();
                    runModel(runContext, model, wpTransaction, prModel);
                    prModel.taskFinished();
                }

            } catch (Exception ex) {
                // Checked and runtime exceptions are both wrapped, which skips the commit.
                throw new DqdException(ex);
            }

            wpTransaction.commit();
            // Set only after commit succeeds; the finally block uses it to decide on rollback.
            ok = true;


        } finally {

            // Rolls back whenever a transaction exists but commit did not complete, including when
            // commit itself throws.
            if (wpTransaction != null && !ok) {
                try {
                    wpTransaction.rollback();
                } catch (Throwable t) {
                    System.err.println("Error rollbacking transaction:");
                    t.printStackTrace();
                }
            }

        }
    }


    // The order matters: the data source fills holders through the provider, the task processes
    // them, results are written, then drill-through reads the central entity's RDD.
    private void runModel(IDqdSparkRunContext runContext, IDqdSourceModelRtm model, DqdWriteProcessingTransaction wpTransaction, IDqdProcessingReporter progressReporter) throws DqdException {

        IDqdSourceModel modelCfg = model.getConfig();

        IDqdProcessingReporter pr = progressReporter.createSubtask("Data Acquisition");
        pr.taskStarted();
        IDqdHolderProviderRtm dataSource = model.getDataSource();
        TheRddHolderProvider provider = new TheRddHolderProvider(modelCfg);
        dataSource.run(runContext, provider, parameters, pr);
        pr.taskFinished();

        model.getTask().run(this, provider, progressReporter);

        pr = progressReporter.createSubtask("CommittingResults");
        pr.taskStarted();
        wpTransaction.writeProcessing(this, modelCfg, modelCfg.getSystem().getConfiguration().getMainDimension(), pr);
        pr.taskFinished();

        pr = progressReporter.createSubtask("DrillThrough");
        pr.taskStarted();
        DqdModelEntity centralEntity = modelCfg.getCentralEntity();
        // getHolder creates an empty holder if none exists, so the lookup never returns null;
        // drill-through is skipped when no RDD was set.
        DqdRddHolder holder = holders.getHolder(centralEntity);
        if (holder.getRdd() != null) {
            dtRuntime.run(runContext, provider, holder.getRdd(), holder.getFormat(), modelCfg, model.getDataOutput(), wpTransaction.createDrillThroughWriter(modelCfg), this, pr);
        }
        pr.taskFinished();;
    }


    private static class SparkRunContext implements IDqdSparkRunContext {

        private final JavaSparkContext jsc;
        private final Configuration conf;

        private SparkRunContext(JavaSparkContext jsc, Configuration conf) {
            this.jsc = jsc;
            this.conf = conf;
        }

        @Override
        public JavaSparkContext getSparkContext() {
            return jsc;
        }

        @Override
        public Job getJob() {
            try {
                // Each call creates a new Job from the configuration; an IOException is rethrown
                // unchecked.
                return Job.getInstance(conf);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }


    // Non-static, because it calls the outer getRecordFormat to build each holder's format.
    private class DqdRddHolders {


        /**
         * Keyed by entity, so it relies on DqdModelEntity equality; one map serves every model in
         * the run.
         */
        private final Map<DqdModelEntity, DqdRddHolder> holders = new HashMap<>();
        private DqdRddHolder getHolder(DqdModelEntity entity) {
            DqdRddHolder out = holders.get(entity);
            if (out == null) {
                // Created on first request and then reused, so the data source, task and
                // drill-through all share the same holder for an entity.
                holders.put(entity, out = new DqdRddHolder(getRecordFormat(entity)));
            }
            return out;
        }

    }


    // Bound to one source model for name lookups, while entity lookups go to the shared holder
    // map.
    private class TheRddHolderProvider implements IDqdHolderProvider {

        private final IDqdSourceModel model;

        private TheRddHolderProvider(IDqdSourceModel model) {
            this.model = model;
        }

        @Override
        public IDqdHolder getHolder(DqdModelEntity entity) throws DqdException {
            return holders.getHolder(entity);
        }

        public IDqdHolder getHolder(String id) throws DqdException {
            DqdModelEntity entity = model.getEntityByName(id);
            // An unknown name raises DqdException, naming the entity and this class's simple name.
            if (entity == null) {
                throw new DqdException(MessageFormat.format("Unknown entity {0} requested in {1}", id, getClass().getSimpleName()));
            }
            return getHolder(entity);
        }

    }


}
