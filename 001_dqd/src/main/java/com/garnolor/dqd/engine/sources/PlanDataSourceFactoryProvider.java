/*
 * Exposes a DQD plan as a data source whose outputs fill the entity holders of the DQD model. The
 * provider turns a PlanDataSourceBean into a PlanDataSourceFactory. Its create checks that the
 * plan file exists, obtains an executor provider for it, and validates that the plan has no inputs
 * and that plan outputs and model entities match by name. It then wraps the executor provider in a
 * PlanDataSourceRtm. Each run pairs every plan output with the holder of the same name through a
 * TheAssigner that copies columns by name, executes the plan once with no inputs, and disposes the
 * executor afterwards.
 */
package com.garnolor.dqd.engine.sources;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactoryProvider;
import com.garnolor.dqd.commons.process.DqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.sources.PlanDataSourceBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.core.IDqdRunContext;
import com.garnolor.dqd.internal.factory.IDqdHolderProviderRtmFactory;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory provider for {@link PlanDataSourceBean}.
 *
 */
public class PlanDataSourceFactoryProvider implements IDqdRuntimeFactoryProvider<PlanDataSourceBean> {

    @Override
    public Class<PlanDataSourceBean> supports() {
        return PlanDataSourceBean.class;
    }

    @Override
    public IDqdRuntimeFactory createFactory(PlanDataSourceBean bean) {
        return new PlanDataSourceFactory(bean);
    }

    public static class PlanDataSourceFactory implements IDqdHolderProviderRtmFactory {

        private PlanDataSourceBean planDataSource;

        private PlanDataSourceFactory(PlanDataSourceBean planDataSource) {
            this.planDataSource = planDataSource;
        }

        /**
         * All checks happen before anything runtime is built: the plan file must exist in the
         * context, and the executor provider is created for the file name with null model
         * parameters. Validation receives the resolved File, which is what its messages name, and
         * only a plan that passes it is wrapped for runtime use.
         */
        @Override
        public IDqdHolderProviderRtm create(IDqdContext context, IDqdPlanExecutorProviderFactory factory, IDqdConfiguration.IDqdSourceModel config) throws DqdConfigException {
            String planFileName = planDataSource.getPlanFileName();
            context.assertFileExists(planFileName, MessageFormat.format("Plan {0} used as data source does not exist.", planFileName));
            Map<String, String> modelParams = null;
            IDqdPlanExecutorProvider planExecutorProvider = factory.createPlanExecutorProvider(planFileName, modelParams);
            validateModel(context, planExecutorProvider, config, context.resolveFile(planFileName));
            return new PlanDataSourceRtm(planExecutorProvider);
        }

        /**
         * Requires a plan with zero inputs and a two-way match between plan output names and model
         * entity names. Each output name must resolve through getEntityByName, and each resolved
         * entity is removed from the list returned by getEntities. Anything left afterwards is an
         * entity that no output provides, and all such entities are reported together in one
         * exception.
         */
        private void validateModel(IDqdContext context, IDqdPlanExecutorProvider planExecutorProvider, IDqdConfiguration.IDqdSourceModel model,
                                   File planFile) throws DqdConfigException {
            Map<String, IRecordFormat> inputs = planExecutorProvider.getInputFormats();
            Map<String, IRecordFormat> outputs = planExecutorProvider.getOutputFormats();
            // plan must not have any inputs
            context.assertTrue(inputs.size() < 1, "Plan {0} must not have any inputs.", planFile);

            List<DqdModelEntity> entities = model.getEntities();

            // for each output in plan find corresponding entity in DQD model
            for (Map.Entry<String, IRecordFormat> me : outputs.entrySet()) {
                String id = me.getKey();
                DqdModelEntity entity = model.getEntityByName(id);
                context.assertNotNull(entity, "Plan {0} contains output {1} which does not map to any entity", planFile, id);

                entities.remove(entity);
            }

            // all entities in DQD model must be covered by plan
            if (entities.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (DqdModelEntity entity : entities) {
                    sb.append(",").append(entity.getName());
                }
                throw new DqdConfigException(context.getCurrentConfigurationArtifact(),
                        MessageFormat.format("Plan {0} used as data source does not provide following entities: {1}",
                                planFile, sb.toString().substring(1)));
            }
        }

        /**
         * Runtime side of the data source: it keeps only the executor provider and creates a new
         * executor on every run.
         */
        public static class PlanDataSourceRtm implements IDqdHolderProviderRtm {

            private final IDqdPlanExecutorProvider planExecutorProvider;

            private PlanDataSourceRtm(IDqdPlanExecutorProvider planExecutorProvider) {
                this.planExecutorProvider = planExecutorProvider;
            }

            @Override
            public void run(IDqdRunContext runContext, IDqdHolderProvider holderProvider, Map<String, Object> parameters,
                    IDqdProcessingReporter progressReporter) throws DqdException {

                // Stays null until createExecutor returns, so the finally block disposes only an
                // executor that exists if building endpoints or creating the executor fails.
                IDqdPlanExecutorProvider.IDqdPlanExecutor planExecutor = null;
                try {
                    Map<String, IDqdPlanExecutorProvider.DqdPlanEndpoint<?>> outputs = new HashMap<>();
                    for (Map.Entry<String, IRecordFormat> me : planExecutorProvider.getOutputFormats().entrySet()) {
                        String id = me.getKey();
                        // Holders are looked up by plan output name, which validateModel has
                        // already matched to an entity name; the holder's format decides which
                        // columns are read from the plan.
                        IDqdHolder holder = holderProvider.getHolder(id);
                        DqdProcRecordFormat format = holder.getFormat();

                        outputs.put(id, new IDqdPlanExecutorProvider.DqdPlanEndpoint<>(holder, new TheAssigner(format, me.getValue())));
                    }

                    planExecutor = planExecutorProvider.createExecutor();
                    // No input endpoints are passed, in line with the zero-input rule in
                    // validateModel, and the caller's parameters are handed straight to the plan.
                    planExecutor.run(
                            Collections.emptyMap(),
                            outputs,
                            parameters
                    );
                } finally {
                    if (planExecutor != null) {
                        // A dispose failure is only reported as a warning, so it never replaces an
                        // exception already thrown by the run.
                        try {
                            planExecutor.dispose();
                        } catch (Exception e) {
                            progressReporter.warn("Cannot dispose plan executor", e);
                        }
                    }
                }
            }
        }

        /**
         * Converts plan output records into DQD records. For every column of the DQD format, in
         * that format's order, it holds a read binding to the plan column of the same name. It
         * also holds a prototype record of the DQD format that creates each result.
         */
        public static class TheAssigner implements IDqdPlanExecutorProvider.IDqdPlanAssign {
            private DqdProcRecord prototype;
            private Binding[] binds;

            private TheAssigner(DqdProcRecordFormat dqdFormat, IRecordFormat planFormat) {
                String[] colNames = dqdFormat.getColumnNameList();
                binds = new Binding[colNames.length];
                for (int i = 0; i < colNames.length; i++) {
                    String colName = colNames[i];
                    binds[i] = planFormat.createBinding(colName, AccessMode.READ);
                }
                prototype = new DqdProcRecord(dqdFormat, new Object[binds.length]);
            }

            /**
             * Left empty because run passes no input endpoints to the plan, so there is nothing to
             * assign into it.
             */
            @Override
            public void assignInput(IRecord planRecord, IDqdProcRecord dqdRecord) {
            }

            /**
             * Reads every bound column from the plan record into a new array in DQD column order,
             * then lets the prototype create the record. For DQD columns [id, name], data[0] is
             * the plan's id value and data[1] is its name value.
             */
            @Override
            public IDqdProcRecord assignOutput(IDqdProcRecord dqdRecord, IRecord planRecord) {
                Object[] data = new Object[binds.length];
                for (int i = 0; i < binds.length; i++) {
                    data[i] = binds[i].get(planRecord);
                }
                return prototype.newInstance(data);
            }

            public DqdProcRecord getPrototype() {
                return prototype;
            }

            public void setPrototype(DqdProcRecord prototype) {
                this.prototype = prototype;
            }

            public Binding[] getBinds() {
                return binds;
            }

            public void setBinds(Binding[] binds) {
                this.binds = binds;
            }
        }
    }
}
