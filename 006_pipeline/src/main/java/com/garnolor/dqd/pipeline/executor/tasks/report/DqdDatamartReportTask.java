/*
 * Writes the results of a runnable processing into a database datamart inside one write
 * transaction. prepareDatamart creates or upgrades the datamart schema and brings the
 * configuration stored there in line with the current one, deploying it fresh, updating it by
 * diff, or only relinking. run then unlinks the configuration, prepares the transaction for the
 * processing and system, and writes facts and, if the configured sample size is positive, samples
 * for each evaluated model. It commits at the end and rolls back if any step throws. validate
 * checks an existing schema's version without creating or upgrading anything.
 */
package com.garnolor.dqd.pipeline.executor.tasks.report;

import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.core.IDqdConfiguration.IDqdSourceModel;
import com.garnolor.dqd.config.core.IDqdConfiguration.IDqdSystem;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.config.tasks.report.bean.DqdDatamartReportTaskBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.datamart.DqdWriteProcessingTransaction;
import com.garnolor.dqd.datamart.db.DqdDbLayer;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidator;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidatorFactory;
import com.garnolor.dqd.internal.engine.DqdDatamartContext;
import com.garnolor.dqd.internal.engine.config.DqdConfigComparator;
import com.garnolor.dqd.internal.engine.config.DqdConfigDiffUtil;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference;
import com.garnolor.dqd.internal.engine.config.DqdConfigInvalidVersionException;
import com.garnolor.dqd.internal.engine.config.DqdConfigVersionValidator;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.tasks.IDqdAggregatingTaskProvider;
import com.garnolor.dqd.pipeline.executor.dt.ISamplesWriter;
import com.garnolor.dqd.pipeline.executor.dt.SamplesWriter;
import com.garnolor.dqd.upgrade.DqdUpgradeInstance;

public class DqdDatamartReportTask extends DqdReportTaskBase {

    private final DqdDatamartReportTaskBean taskConfig;
    private final IDqdSystem system;
    private final IDqdContext context;
    private final DqdProcServices services;
    private final DqdConfiguration configuration;

    public DqdDatamartReportTask(DqdDatamartReportTaskBean taskConfig, IDqdSystem system, IDqdContext context) {
        // Builds its own services holding the samples-writer provider and the process context, so
        // run can look up ISamplesWriterProvider without a caller-supplied set.
        this(taskConfig, system, context, new DqdProcServices()
                .addService(SamplesWriter.PROVIDER)
                .addService(context.getProcessContext()));
    }

    public DqdDatamartReportTask(DqdDatamartReportTaskBean taskConfig, IDqdSystem system, IDqdContext context, DqdProcServices services) {
        this.taskConfig = taskConfig;
        this.context = context;
        this.system = system;
        this.services = services;
        this.configuration = (DqdConfiguration) system.getConfiguration();
    }

    @Override
    public String getName() {
        // With datamart "dm" and no prefix the name reads "ReportToDatamart (dm/<no prefix>)".
        return "ReportToDatamart (" + taskConfig.getDatamart() + "/" + ObjectUtils.nvl(taskConfig.getDatamartPrefix(), "<no prefix>") + ")";
    }

    public void validate() throws DqdException {
        validateDatamart(context);
    }

    /**
     * An empty schema passes without checks; a non-empty one is validated with false, unlike
     * ensureDatamart, which passes true only for an empty schema.
     */
    private void validateDatamart(IDqdContext context) throws DqdException {
        DqdDatamartVersionValidator validator = null;
        try {
            validator = DqdDatamartVersionValidatorFactory.create(taskConfig.getDatamart(), taskConfig.getDatamartPrefix(), context);
            if (!validator.isSchemaEmpty()) {
                validator.validate(false);
            }
        } finally {
            // The null check covers the factory throwing before assignment; otherwise the
            // validator is disposed whether validation passes or throws.
            if (validator != null) {
                validator.dispose();
            }
        }
    }

    @Override
    public void run(IDqdRunnableProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
        unlink(configuration, processing);

        final DqdDatamart datamart = prepareDatamart();
        // The sample size comes from the configuration's drill-through preferences, not from the
        // task configuration.
        final int sampleSize = configuration.getConfigBean().getPreferences().getDrillThrough().getSampleSize();

        DqdWriteProcessingTransaction wpTransaction = datamart.createWriteProcessingTransaction();
        try {
            wpTransaction.prepare(processing, system);

            // report fact data
            for (IDqdSourceModel model : system.getModels()) {
                // A model that the processing did not evaluate has no filter combinations.
                if (processing.getFilterCombinations(model) == null)
                    continue;
                final IDqdProcessingReporter prModel = progressReporter.createSubtask("Model: " + ObjectUtils.nvl(model.getName(), ""));
                prModel.taskStarted();

                IDqdProcessingReporter pr = prModel.createSubtask("Report");
                pr.taskStarted();
                // Facts are written per model against the configuration's main dimension.
                wpTransaction.writeProcessing(processing, model, configuration.getMainDimension(), pr);
                pr.taskFinished();

                // The drill-through writer is bound to the transaction, so samples written through
                // it are committed or rolled back with the facts.
                final IDqdDrillThroughWriter drillThroughWriter = wpTransaction.createDrillThroughWriter(model);

                if (sampleSize > 0) {
                    pr = prModel.createSubtask("Samples");
                    pr.taskStarted();

                    final DqdProcRecordFormat fmt = processing.getRecordFormat(model.getCentralEntity());
                    final ISamplesWriter sw = services.getService(ISamplesWriter.ISamplesWriterProvider.class).createSamplesWriter(model, fmt, drillThroughWriter);
                    sw.writeSamples(processing, sampleSize, pr);
                    pr.taskFinished();
                }

                prModel.taskFinished();
            }

            // Setting the transaction to null only after commit returns means the finally block
            // rolls back on any exception, including one thrown by commit.
            wpTransaction.commit();
            wpTransaction = null;
        } finally {
            if (wpTransaction != null) {
                wpTransaction.rollback();
                wpTransaction = null;
            }
        }
    }

    /**
     * Runs the upgrade only when the existing schema is not compatible with this version;
     * try-with-resources closes the upgrade instance either way.
     */
    private void ensureDatamartLatestVersion(AtaDbLayer dbLayer) throws DqdException {
        try (DqdUpgradeInstance upgradeInstance = new DqdUpgradeInstance(context.getLogger(), taskConfig.getDatamartPrefix(), dbLayer.getDataSource())) {
            if (!upgradeInstance.isCompatible()) {
                upgradeInstance.run();
            }
        }
    }

    /**
     * Creates the schema through validate(true) when it is empty, otherwise upgrades it if needed,
     * then wraps the db layer in the returned datamart; the validator is disposed, but the db
     * layer passes on open to the datamart.
     */
    private DqdDatamart ensureDatamart() throws DqdException {
        DqdDatamartVersionValidator validator = null;
        try {
            validator = DqdDatamartVersionValidatorFactory.create(taskConfig.getDatamart(), taskConfig.getDatamartPrefix(), context);

            AtaDbLayer dbLayer = DqdDbLayer.createDbLayer(taskConfig.getDatamart(), taskConfig.getDatamartPrefix(), context);

            if (validator.isSchemaEmpty()) {
                validator.validate(true);
            } else {
                ensureDatamartLatestVersion(dbLayer);
            }

            return new DqdDatamart(dbLayer);
        } finally {
            if (validator != null) {
                validator.dispose();
            }
        }
    }

    /**
     * Has three cases: nothing usable stored, so the configuration is deployed fresh; a stored
     * configuration that differs, so the deploying version is validated and the change deployed
     * against the stored one; or an identical one, which is only relinked.
     */
    private DqdDatamart prepareDatamart() throws DqdException {
        DqdDatamart datamart = ensureDatamart();

        final DqdConfigBean configBean = configuration.getConfigBean();

        final DqdConfigBean datamartConfigBean = loadDatamartConfiguration(datamart);
        // Null covers both an empty datamart and a configuration saved for another version, which
        // loadDatamartConfiguration maps to null.
        if (datamartConfigBean == null) {
            // store completely new configuration
            deployConfiguration(datamart, null, configuration);
        } else {
            final DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> difference = DqdConfigComparator.compareConfigurations(datamartConfigBean, configBean);

            if (!difference.isSame()) {
                // save configuration update with validation of matching versions and previous configuration from DB
                DqdConfigVersionValidator.validateDeployingConfigurationVersion(configBean.getVersion(), context.getCurrentConfigurationArtifact());

                DqdConfiguration previous = datamart.loadConfig(new DqdDatamartContext(context));
                // Drill-through and filter structures are initialised from the stored
                // configuration first, so deployConfiguration can alter them by the diff to the
                // current one.
                datamart.initDrillThrough(previous);
                datamart.initFilters(previous);

                deployConfiguration(datamart, previous, configuration);
            } else {
                // link central dimensions etc with configuration from DB
                datamart.linkConfiguration(configuration, new DqdDatamartContext(context));

                // nothing to do with configuration, but LDM should be checked for changes in drill through definitions and filter definitions
                datamart.initDrillThrough(configuration);
                // Even with identical configurations the drill-through and filter structures are
                // initialised from the current configuration.
                datamart.initFilters(configuration);
            }
        }

        return datamart;
    }

    /**
     * Loads a simple configuration bean representing the already saved configuration from the datamart, or <code>null</code> if no configuration exists.
     *
     * @param datamart datamart to load configuration from
     * @return configuration bean object or <code>null</code> if no configuration is saved in the datamart
     * @throws DqdException when having an issue reading the data
     */
    private DqdConfigBean loadDatamartConfiguration(DqdDatamart datamart) throws DqdException {
        // A DqdConfigInvalidVersionException becomes null, so prepareDatamart treats such a
        // datamart as having no configuration and deploys the current one fresh.
        try {
            final DqdConfigBean datamartConfigBean = datamart.loadConfigBean();
            return datamartConfigBean;
        } catch (DqdConfigInvalidVersionException e) {
            // configuration is for another version, thus considering configuration not saved yet
            return null;
        }
    }

    /**
     * Snapshot all data of the given configuration and replace the entire configuration structure in the datamart.
     *
     * @param datamart datamart to store configuration
     * @param previous old configuration for update, or <code>null</code> for a completely new configuration
     * @param current configuration to store
     * @throws DqdException if the deployment fails
     */
    private void deployConfiguration(DqdDatamart datamart, DqdConfiguration previous, DqdConfiguration current) throws DqdException {
        // The current configuration is written first in both branches; only drill-through and
        // filter structures differ by branch.
        datamart.writeConfig(current);

        if (previous != null) {
            // initialization of LDM model using configuration
            final DqdConfigDifference<DqdConfigDifference.DqdConfigDtDiff> dtDiff = DqdConfigDiffUtil.compareDrillThrough(previous, current);
            // Drill-through is altered only when the diff is not empty.
            if (!dtDiff.isSame()) {
                datamart.alterDrillThrough(dtDiff.getDifferences());
            }

            final DqdConfigDifference<DqdConfigDifference.DqdConfigFilterDiff> filderDiff = DqdConfigDiffUtil.compareFilterConfig(previous, current);
            // Filters are altered on every update, even when the filter diff holds no differences.
            datamart.alterFilters(current, filderDiff.getDifferences());
        } else {
            // Without a previous configuration there is nothing to diff, so drill-through and
            // filter structures are built from the current configuration alone.
            datamart.initDrillThrough(current);
            datamart.initFilters(current);
        }
    }

    public static class Provider implements IDqdAggregatingTaskProvider<DqdDatamartReportTaskBean, DqdDatamartReportTask> {

        @Override
        public Class<DqdDatamartReportTaskBean> getConfigType() {
            return DqdDatamartReportTaskBean.class;
        }

        @Override
        public boolean supportsProcessing(Class<? extends IDqdProcessing> processingType) {
            return IDqdRunnableProcessing.class.isAssignableFrom(processingType);
        }

        @Override
        public DqdDatamartReportTask createTask(DqdDatamartReportTaskBean configuration, IDqdSystem createData, IDqdContext context, DqdProcServices services) {
            return new DqdDatamartReportTask(configuration, createData, context, services);
        }
    }

}
