/*
 * Manages one data-quality engine bound to a single datamart: it checks the datamart version,
 * compares the XML configuration file with the configuration stored in the datamart, and keeps an
 * engine state that decides whether the executor may run tasks. Construction validates the
 * datamart and calls init(), which sets the starting state. Later, refreshConfiguration or
 * uploadConfiguration re-read the file and leave DIFFERENT_CONFIG when a change is found, and
 * deployNewConfiguration then writes that pending configuration into the datamart. All state
 * transitions happen under stateLock, and the slow work in between is marked by CHANGING_CONFIG so
 * that other state-changing calls are refused.
 */
package com.garnolor.dqd.internal.engine;

import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.dqc.commons.io.ZipArchive;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqc.io.filesystem.FileUtil;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.processor.engine.InvalidRuntimeConfigException;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdDatamartVersionValidationException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdEffectiveDateProviderConfig;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.core.DqdEngineState;
import com.garnolor.dqd.core.DqdEngineStateCode;
import com.garnolor.dqd.core.DqdInvalidEngineStateException;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdExecutor;
import com.garnolor.dqd.core.IDqdProcessingFactory;
import com.garnolor.dqd.datamart.DqdConfigurationProvider;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.datamart.db.DqdDbLayer;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidator;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidatorFactory;
import com.garnolor.dqd.engine.sources.date.NowDateProvider;
import com.garnolor.dqd.internal.engine.config.DqdConfigComparator;
import com.garnolor.dqd.internal.engine.config.DqdConfigDiffUtil;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference;
import com.garnolor.dqd.internal.engine.config.DqdConfigInvalidVersionException;
import com.garnolor.dqd.internal.engine.config.DqdConfigVersionValidator;
import com.garnolor.dqd.internal.engine.config.DqdRuntimeConfigComparator;
import com.garnolor.dqd.internal.engine.config.RuntimeConfigurationDiff;
import com.garnolor.dqd.internal.engine.process.DqdProcessingFactory;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimeConfigurationProvider;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimePreferences;
import com.garnolor.dqd.internal.engine.process.dt.DqdDrillThrough;
import com.garnolor.dqd.internal.factory.DqdRuntimeFactory;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The executor is enabled only while the state is OK and the user-controlled enabled flag is true;
 * every other state leaves it disabled.
 */
public class DqdEngine implements IDqdEngine {
    private final IDqdProcessingFactory factory;
    private final DqdExecutor executor;
    private final File configFile;
    private final File runtimeConfigFile;
    private final IDqdDatamart.DqdDatamartConfig datamartConfig;
    /**
     * Not final, because refreshFileSystem replaces it under stateLock; run() copies it so that a
     * running processing keeps its own context.
     */
    protected IDqdContext context;
    protected final ILogger logger;
    protected final DqdDatamart datamart;
    private final IDqdRuntimeConfigurationProvider runtimeConfigProvider;
    /**
     * preferences, dateProvider and drillThrough are rebuilt together by
     * createProcessingComponents, from the configuration file or from the current or pending
     * configuration bean.
     */
    protected IDqdRuntimePreferences preferences;
    protected IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider dateProvider;
    protected IDqdDrillThrough drillThrough;
    /**
     * Records an explicit enable() or disable() so that a later refresh or deploy ending in OK
     * does not switch on an executor the user turned off.
     */
    private boolean enabled = true;
    private DqdEngineState state = DqdEngineState.UNKNOWN;
    /**
     * Guards state, enabled, configuration, configuration2deploy and the context swap, so that
     * readers see them change together.
     */
    private final Object stateLock = new Object();
    /**
     * Configuration loaded from the datamart; null when the datamart has none, is incompatible, or
     * has just been cleared.
     */
    private DqdConfiguration configuration; //current configuration
    /**
     * Configuration read from the file and waiting to be written by deployNewConfiguration; set
     * whenever the state becomes DIFFERENT_CONFIG.
     */
    private DqdConfiguration configuration2deploy = null; //configuration available for deployment

    public DqdEngine(String configFileName, String engineRuntimeConfigFileName,
                     IDqdDatamart.DqdDatamartConfig datamartConfig, IDqdContext parentContext,
                     IDqdRuntimeConfigurationProvider runtimeConfigProvider) throws DqdException {
        this(new DqdProcessingFactory(), configFileName, engineRuntimeConfigFileName, datamartConfig, parentContext, runtimeConfigProvider);
    }

    public DqdEngine(
            IDqdProcessingFactory factory,
            String configFileName,
            String engineRuntimeConfigFileName,
            IDqdDatamart.DqdDatamartConfig datamartConfig,
            IDqdContext parentContext,
            IDqdRuntimeConfigurationProvider runtimeConfigProvider) throws DqdException {
        this.factory = factory;

        configFile = parentContext.resolveFile(configFileName);
        runtimeConfigFile = parentContext.resolveFile(engineRuntimeConfigFileName);
        this.runtimeConfigProvider = runtimeConfigProvider;
        this.datamartConfig = datamartConfig;

        context = parentContext.createLocalContext(configFile);
        logger = context.getLogger();
        executor = new DqdExecutor(logger);
        // The version table may be created here (true); during a refresh from INVALID it may not.
        // A non-null message means the datamart cannot be used, so no DqdDatamart is built and
        // init() is skipped.
        final String versionValidateMsg = validateDatamartVersionAndConsistency(true);
        if (versionValidateMsg != null) {
            state = new DqdEngineState(DqdEngineStateCode.DATAMART_VERSION_MISMATCH);
            parentContext.getLogger().fatal(versionValidateMsg);
            datamart = null;
        } else {
            AtaDbLayer dbLayer = DqdDbLayer.createDbLayer(datamartConfig.getDatamart(), datamartConfig.getDatamartPrefix(), context);
            datamart = new DqdDatamart(dbLayer);
            init();
        }
        // Covers both the version-mismatch branch and every non-OK outcome of init(), so a freshly
        // built engine only accepts tasks when file and datamart match.
        if (state.getCode() != DqdEngineStateCode.OK) {
            executor.disable();
        }
    }

    /**
     * A missing provider config falls back to the current date; otherwise the config chooses a
     * factory, which builds the provider against the current context. The local factory variable
     * hides the processing-factory field.
     */
    private IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider createEffectiveDateProvider(IDqdEffectiveDateProviderConfig effectiveDateProviderConfig) throws DqdConfigException {
        if (effectiveDateProviderConfig == null) {
            //default date provider
            return new NowDateProvider();
        }
        IDqdEffectiveDateProviderFactory factory = (IDqdEffectiveDateProviderFactory) DqdRuntimeFactory.retrieveAdaptedFactory(effectiveDateProviderConfig);
        return factory.create(context);
    }

    @Override
    public DqdEngineState getState() {
        // state is replaced rather than mutated, so returning the reference read under the lock
        // gives a consistent snapshot.
        synchronized (stateLock) {
            return state;
        }
    }

    @Override
    public IDqdConfiguration getCurrentConfiguration() {
        synchronized (stateLock) {
            // Callers get a configuration only in OK; during DIFFERENT_CONFIG the field may hold
            // the datamart copy, but it is still not exposed.
            if (state.getCode() != DqdEngineStateCode.OK) {
                throw new IllegalStateException("DQD engine is in state " + state.getCode().name());
            }
            return configuration;
        }
    }

    /**
     * Parses the file, checks the version before populating the bean, then fills the bean from the
     * XML element by reflection.
     */
    private DqdConfigBean readConfigFile() throws DqdConfigException {
        DqdConfigBean configBean = new DqdConfigBean();
        try {
            Element el = XmlDomUtil.createRootElement(configFile);
            String configFilePath = configFile.getAbsolutePath();

            String version = DqdConfigVersionValidator.getVersionFromConfig(el);
            DqdConfigVersionValidator.validateDeployingConfigurationVersion(version, configFilePath);

            BeanUtil.setUpBean(configBean, el);
        } catch (DqdConfigInvalidVersionException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new DqdConfigException(context.getCurrentConfigurationArtifact(), t);
        }
        return configBean;
    }

    /**
     * Assigns fields directly, so a failure in the date provider leaves new preferences paired
     * with the old drill-through.
     */
    private void createProcessingComponents(DqdConfigBean configBean) throws DqdConfigException {
        preferences = new DqdRuntimePreferences(configBean.getPreferences(), context);
        dateProvider = createEffectiveDateProvider(configBean.getPreferences().getEffectiveDateProvider());
        drillThrough = new DqdDrillThrough(configBean.getPreferences().getDrillThrough(), context);
    }

    /**
     * Builds one message when both the file and the datamart are unusable. For example, a file
     * version 1.2, a datamart version 1.1 and an engine version 2.0 produce the first template
     * with those three values. A non-version file error uses its message text in place of the file
     * version.
     */
    private String getDoubleErrorMessage(DqdConfigException xmlExc, DqdConfigInvalidVersionException datamartExc) {
        String dataVer = datamartExc.getConfigVersion().toShortVersionString();
        String engineVer = datamartExc.getEngineVersion().toShortVersionString();
        if (xmlExc instanceof DqdConfigInvalidVersionException) {
            DqdConfigInvalidVersionException xmlError = (DqdConfigInvalidVersionException) xmlExc;
            final String xmlVer = xmlError.getConfigVersion().toShortVersionString();

            String messageTemplate = "Given configuration is incompatible, it has version {0}. " +
                    "Datamart configuration is also incompatible, it has version {1}. " +
                    "Current engine version is {2}." +
                    "Generate new configuration and deploy it, please.";
            final String message = MessageFormat.format(messageTemplate, xmlVer, dataVer, engineVer);
            return message;
        } else {
            String messageTemplate = "Given configuration is invalid: {0}. " +
                    "Also, datamart configuration is incompatible, it has version {1}. " +
                    "Current engineVersion is {2}. " +
                    "Generate new configuration and deploy it, please.";
            final String message = MessageFormat.format(messageTemplate, xmlExc.getMessage(), dataVer, engineVer);
            return message;
        }
    }

    /**
     * Decides the starting state from two sources: file present or not, and datamart configuration
     * present, absent or incompatible. It assigns state without taking stateLock; it is called
     * from the constructor and from clearDatamart, which holds the lock.
     */
    public void init() throws DqdException {
        DqdConfigBean configBean = null;
        DqdConfiguration xmlConfig = null;

        // A missing file is not an error here: configBean stays null and the datamart branches
        // below pick NO_CONFIG or INVALID_CONFIG.
        if (configFile.exists()) {
            try {
                configBean = readConfigFile();
                xmlConfig = DqdConfigurationProvider.provideConfiguration(configBean, context);
                createProcessingComponents(configBean);
            } catch (DqdConfigException e) {
                // The file is broken, so fall back to whatever the datamart holds. Drill-through
                // and filters are initialised for it, but the state stays INVALID_CONFIG.
                try {
                    this.configuration = datamart.loadConfig(new DqdDatamartContext(context));
                    state = new DqdEngineState(DqdEngineStateCode.INVALID_CONFIG, e);
                    if (configuration != null) {
                        datamart.initDrillThrough(configuration);
                        datamart.initFilters(configuration);
                    }
                    logger.warn("Given DQD configuration is invalid:" + e.getMessage());
                } catch (DqdConfigInvalidVersionException incompatibleDatamartExc) {
                    this.configuration = null;
                    state = new DqdEngineState(DqdEngineStateCode.INVALID_CONFIG, e);
                    final String errMessage = getDoubleErrorMessage(e, incompatibleDatamartExc);
                    logger.warn(errMessage);
                }
                e.getValidationErrors().forEach(x -> logger.warn(x.toString()));
                // Returns before the engine runtime configuration is loaded, so the provider keeps
                // whatever it held before.
                return;
            }

        }
        runtimeConfigProvider.setEngineConfiguration(readEngineSpecificRuntime());
        DqdConfigBean datamartConfigBean = null;
        try {
            // An incompatible stored configuration is treated like a pending change: the file
            // version becomes the deploy candidate.
            datamartConfigBean = datamart.loadConfigBean();
        } catch (DqdConfigInvalidVersionException ex) {
            configuration = null;
            state = new DqdEngineState(DqdEngineStateCode.DIFFERENT_CONFIG);
            // xmlConfig is null when the file is missing, so deploying from this state would write
            // null.
            configuration2deploy = xmlConfig;
            logger.warn(ex.getMessage());
            return;
        }

        // No stored configuration: with no file either there is nothing to run (NO_CONFIG);
        // otherwise the file awaits its first deployment.
        if (datamartConfigBean == null) {
            if (configBean == null) {
                state = new DqdEngineState(DqdEngineStateCode.NO_CONFIG);
                final String msg = MessageFormat.format("There exist no active DQD configuration in datamart {0}. The configuration file {1} is also missing.",
                        datamartConfig.getDatamart(), configFile.getAbsolutePath());
                logger.info(msg);
            } else {
                state = new DqdEngineState(DqdEngineStateCode.DIFFERENT_CONFIG);
                configuration2deploy = xmlConfig;
                logger.info("There is no active DQD configuration in datamart " + datamartConfig.getDatamart());
            }
        } else if (configBean == null) {
            // The datamart has a configuration but the file is gone, so the stored one is loaded
            // for reading only and the state marks it invalid.
            configuration = datamart.loadConfig(new DqdDatamartContext(context));
            datamart.initDrillThrough(configuration);
            datamart.initFilters(configuration);
            final String warning = MessageFormat.format("There is an active configuration in datamart {0} but configuration file {1} is missing.",
                    datamartConfig.getDatamart(), configFile.getAbsolutePath());
            state = new DqdEngineState(DqdEngineStateCode.INVALID_CONFIG, warning);
            logger.warn(warning);
        } else {
            // Both exist: an equal pair is the only path in init() that reaches OK, while a
            // difference keeps the stored copy active and queues the file copy.
            DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> difference = DqdConfigComparator.compareConfigurations(datamartConfigBean, configBean);
            if (difference.isSame()) {
                // This branch passes the plain context to loadConfig, whereas the other branches
                // wrap it in DqdDatamartContext.
                configuration = datamart.loadConfig(context);
                datamart.initDrillThrough(configuration);
                datamart.initFilters(configuration);
                state = new DqdEngineState(DqdEngineStateCode.OK);
            } else {
                configuration = datamart.loadConfig(new DqdDatamartContext(context));
                datamart.initDrillThrough(configuration);
                datamart.initFilters(configuration);
                state = new DqdEngineState(DqdEngineStateCode.DIFFERENT_CONFIG, difference);
                configuration2deploy = xmlConfig;
                logger.info("DQD configuration in datamart " + datamartConfig.getDatamart() + " is different");
                DqdConfigDiffUtil.printDifference(difference, logger);
            }
        }
    }

    /**
     * A null or missing runtime file yields the default RuntimeConfiguration; a present but
     * unreadable one fails the caller with DqdException.
     */
    private RuntimeConfiguration readEngineSpecificRuntime() throws DqdException {
        if (runtimeConfigFile != null && runtimeConfigFile.exists()) {
            try {
                RuntimeConfiguration rt = RuntimeConfigurationHelper.createConfiguration(runtimeConfigFile);
                return rt;
            } catch (InvalidRuntimeConfigException e) {
                throw new DqdException("Problems reading engine runtime file.", e);
            }
        } else {
            return RuntimeConfigurationHelper.createConfiguration();
        }
    }

    @Override
    public void disable() throws DqdException {
        synchronized (stateLock) {
            // Enabling and disabling are allowed only in OK, so the flag cannot be changed while a
            // refresh or deploy holds CHANGING_CONFIG.
            if (state.getCode() != DqdEngineStateCode.OK) {
                throw new DqdException("DQD engine cannot be disabled in state " + state.getCode().name());
            } else {
                enabled = false;
                executor.disable();
            }
        }
        logger.info("Engine disabled.");
    }

    @Override
    public void enable() throws DqdException {
        synchronized (stateLock) {
            if (state.getCode() != DqdEngineStateCode.OK) {
                throw new DqdException("DQD engine cannot be enabled in state " + state.getCode().name());
            } else {
                enabled = true;
                executor.enable();
            }
        }
        logger.info("Engine enabled.");
    }

    @Override
    public boolean isEnabled() {
        synchronized (stateLock) {
            return enabled;
        }
    }

    @Override
    public DqdEngineState refreshConfiguration() throws DqdException {
        // A plain refresh has nothing to do before the file is re-read, so it uses the no-op
        // doStuff.
        return refreshConfigurationInternal(new IRefreshOperation() {
            @Override
            public String getOperationName() {
                return "Refreshing";
            }
        });
    }

    /**
     * Lets refresh and upload share one state machine; doStuff runs after CHANGING_CONFIG is set
     * and before the file is read.
     */
    private interface IRefreshOperation {
        String getOperationName();

        default void doStuff() throws DqdException {
        }
    }

    /**
     * Checks datamart consistency and compares expected datamart version
     * with datamart implementation version.
     * Return text message if checking was not successful or it returns null.
     *
     * @return text of verification error or null
     */
    private String validateDatamartVersionAndConsistency(boolean mayCreateVersionTable) throws DqdException {
        // The validator is disposed in finally whether validation passes, fails or throws. Only
        // version-validation failures become a message; other DqdExceptions propagate.
        DqdDatamartVersionValidator validator = null;
        try {
            validator = DqdDatamartVersionValidatorFactory.create(datamartConfig.getDatamart(),
                    datamartConfig.getDatamartPrefix(), context);
            validator.validate(mayCreateVersionTable);
        } catch (DqdDatamartVersionValidationException ex) {
            return ex.getMessage();
        } finally {
            if (validator != null) {
                validator.dispose();
            }
        }
        return null;
    }

    private DqdEngineState refreshConfigurationInternal(IRefreshOperation refreshOperation) throws DqdException {
        synchronized (stateLock) {
            // Refuses to run unless the current state reports itself fixed, which keeps two
            // configuration changes from interleaving.
            if (!state.isFixed()) {
                logger.warn("Cannot refreshConfiguration because configuration is changing now, engine state is " + state.getCode().name());
                throw new DqdInvalidEngineStateException(state.getCode(), "Cannot refreshConfiguration because configuration is changing now, engine state is " + state.getCode().name());
            } else {
                // The executor is disabled before the state changes and is turned back on only if
                // the refresh ends in OK and the engine was not disabled explicitly.
                executor.disable();
                // INVALID is set when clearDatamart failed part way; the datamart must pass
                // validation again, without creating the version table, before a refresh may
                // continue.
                if (state.getCode() == DqdEngineStateCode.INVALID) {
                    String validationMsg = validateDatamartVersionAndConsistency(false);
                    if (validationMsg != null) {
                        final String msg = "Datamart is in inconsistent state and cannot be restored.";
                        logger.fatal(msg);
                        throw new DqdInvalidEngineStateException(state.getCode(), msg);
                    }
                    logger.info("Datamart is in consistent state");
                }
                // Published under the lock so that the slow work below can run without holding it;
                // deployNewConfiguration and another refresh see CHANGING_CONFIG and back off.
                state = new DqdEngineState(DqdEngineStateCode.CHANGING_CONFIG);
            }
        }

        DqdEngineState engineState;
        try {
            logger.info(refreshOperation.getOperationName() + " configuration...");
            refreshOperation.doStuff();
            DqdConfigBean newConfigBean = readConfigFile();
            DqdConfiguration newConfig = DqdConfigurationProvider.provideConfiguration(newConfigBean, context);
            createProcessingComponents(newConfigBean);

            DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> difference = null;
            // With no current configuration the difference stays null, which the state block below
            // treats as different, so the result is DIFFERENT_CONFIG with a null difference.
            if (configuration != null) {
                difference = DqdConfigComparator.compareConfigurations(configuration.getConfigBean(), newConfigBean);
            }

            // Compares the runtime settings the provider holds with a fresh read of the runtime
            // file and replaces them only when at least one setting differs.
            final List<RuntimeConfigurationDiff> rtmDiffs = DqdRuntimeConfigComparator.compareConfigs(runtimeConfigProvider.getEngineConfiguration(), readEngineSpecificRuntime());
            if (!rtmDiffs.isEmpty()) {
                runtimeConfigProvider.setEngineConfiguration(readEngineSpecificRuntime());
            }

            synchronized (stateLock) {
                // Only an unchanged configuration returns to OK and, if the user has not disabled
                // the engine, re-enables the executor.
                if (difference != null && difference.isSame()) {
                    String msg = "There were not found any changes in configuration during last check at {0}.";
                    msg = MessageFormat.format(msg, DateUtil.formatUsDate(new Date(System.currentTimeMillis())));
                    state = new DqdEngineState(DqdEngineStateCode.OK, msg);
                    if (enabled) {
                        executor.enable();
                    }
                    engineState = state;
                } else {
                    state = new DqdEngineState(DqdEngineStateCode.DIFFERENT_CONFIG, difference);
                    engineState = state;
                }
                // Set in both outcomes, so a later deploy always uses what this refresh just read.
                this.configuration2deploy = newConfig;
            }

            if (difference != null && !difference.isSame()) {
                logger.info(refreshOperation.getOperationName() + " configuration finished, configuration is different");
                DqdConfigDiffUtil.printDifference(difference, logger);
            } else {
                logger.info(refreshOperation.getOperationName() + " configuration finished");
            }

        } catch (Throwable t) {
            synchronized (stateLock) {
                state = new DqdEngineState(DqdEngineStateCode.INVALID_CONFIG, t);
                engineState = state;
            }
            logger.warn(refreshOperation.getOperationName() + " configuration finished, configuration is invalid:", t);
        }
        return engineState;
    }

    @Override
    public DqdEngineState uploadConfiguration(ZipArchive config) throws DqdException {
        IRefreshOperation uploadOperation = new IRefreshOperation() {
            @Override
            public String getOperationName() {
                return "Uploading";
            }

            @Override
            public void doStuff() throws DqdException {
                // The engine directory and its parent are resolved against the current context,
                // and the archive is extracted into the parent so that it recreates the engine
                // folder.
                File engineConfigDir = context.resolveFile("../engine"); // get engine path
                File rootCtx = context.resolveFile(".."); //parent folder of engine path
                try {
                    if (engineConfigDir.exists()) {
                        // The old engine folder is removed first so that files absent from the
                        // archive do not survive into the new configuration.
                        FileUtil.deleteDir(engineConfigDir, true);
                    }
                    config.extractAll(rootCtx);
                } catch (IOException e) {
                    throw new DqdException(e);
                }
            }
        };
        // Upload is a refresh with the extraction step first, so the uploaded file is validated
        // and compared exactly like a manual edit.
        return refreshConfigurationInternal(uploadOperation);
    }

    @Override
    public DqdEngineState deployNewConfiguration() throws DqdException {
        synchronized (stateLock) {
            DqdEngineStateCode stateCode = state.getCode();
            // Deploy is allowed only from DIFFERENT_CONFIG; OK gets its own message because the
            // usual cause is that nothing changed.
            if (stateCode != DqdEngineStateCode.DIFFERENT_CONFIG) {
                String msg;
                if (stateCode == DqdEngineStateCode.OK) {
                    msg = "Attempt to deployNewConfiguration although there are no changes in configuration.";
                } else {
                    msg = MessageFormat.format("Attempt to deployNewConfiguration while in state {0}.", stateCode);
                }
                logger.warn(msg);
                throw new DqdInvalidEngineStateException(stateCode, msg);
            }
            state = new DqdEngineState(DqdEngineStateCode.CHANGING_CONFIG);
        }

        DqdEngineState afterDeployState;
        try {
            logger.info("Deploying...");
            // The runtime file is re-read at the start of every deploy, even when the earlier
            // refresh found no runtime difference.
            runtimeConfigProvider.setEngineConfiguration(readEngineSpecificRuntime());

            //apply new configuration into datamart
            datamart.writeConfig(configuration2deploy);

            // check and possibly update drillthrough and filters definitions
            if (configuration != null) {
                // Drill-through is altered only when it differs, while alterFilters is always
                // called with the candidate and the filter differences.
                DqdConfigDifference<DqdConfigDifference.DqdConfigDtDiff> dtDiff = DqdConfigDiffUtil.compareDrillThrough(configuration, configuration2deploy);
                if (!dtDiff.isSame()) {
                    datamart.alterDrillThrough(dtDiff.getDifferences());
                }

                DqdConfigDifference<DqdConfigDifference.DqdConfigFilterDiff> filterDiff = DqdConfigDiffUtil.compareFilterConfig(configuration, configuration2deploy);
                datamart.alterFilters(configuration2deploy, filterDiff.getDifferences());
            } else {
                // datamart was cleared or this is first deployment
                datamart.initDrillThrough(configuration2deploy);
                datamart.initFilters(configuration2deploy); //Update filter definition according to configuration
            }

            synchronized (stateLock) {
                state = new DqdEngineState(DqdEngineStateCode.OK, "Deployed to " + datamartConfig);
                afterDeployState = state;
                // The pending configuration becomes the current one and the slot is emptied, so a
                // second deploy is refused until a refresh finds a new change.
                this.configuration = configuration2deploy;
                this.configuration2deploy = null;
                if (enabled) {
                    executor.enable();
                }
            }
            logger.info("Deploying finished");
        } catch (Throwable t) {
            synchronized (stateLock) {
                state = new DqdEngineState(DqdEngineStateCode.DEPLOY_ERROR, t);
                afterDeployState = state;
            }
            logger.warn("Deployment failed", t);
        }
        return afterDeployState;
    }

    @Override
    public void deleteProcessing(long processingId) throws DqdException {
        // Uses the current configuration without taking stateLock.
        datamart.deleteProcessing(processingId, configuration);
    }

    @Override
    public void refreshFileSystem(IVfsHandle handle) {
        synchronized (stateLock) {
            // The new context is created from the old one before the old one is disposed, and the
            // processing components are rebuilt so that they resolve files through the new file
            // system.
            final IDqdContext newContext = context.createNewFSContext(handle);
            context.dispose();
            context = newContext;
            final DqdConfiguration source = configuration != null ? configuration : configuration2deploy;
            if (source != null) {
                try {
                    createProcessingComponents(source.getConfigBean());
                } catch (DqdConfigException e) {
                    // The interface method declares no checked exception, so a configuration error
                    // is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public IDqdExecutor.IDqdTaskHandle run(
            IDqdConfiguration.IDqdSystem system,
            Map<String, String> params) throws DqdException {
        IDqdContext context;
        DqdDatamart datamart;
        IDqdDrillThrough drillThrough;
        IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider dateProvider;
        synchronized (stateLock) {
            // Takes a copy of the context and a consistent set of collaborators under the lock, so
            // a concurrent refreshFileSystem cannot dispose or swap them in the middle of this
            // call; preferences are read outside the lock.
            context = this.context.copyContext();
            datamart = this.datamart;
            drillThrough = this.drillThrough;
            dateProvider = this.dateProvider;
        }
        IDqdRunnableProcessing processing = factory.createSystemProcessing(context, system, params, datamart, drillThrough, dateProvider, this.preferences);
        return executor.run(system.getCode(), processing);
    }

    @Override
    public boolean clearDatamart() throws DqdException {
        logger.info("Clearing datamart.");
        synchronized (stateLock) {
            // Clearing is refused while tasks are queued; in that case the state and the executor
            // are left unchanged.
            boolean isIdle = executor.isIdle();
            if (!isIdle) {
                logger.warn("Not possible to clear datamart. There are enqueued tasks.");
                return false;
            } else {
                executor.disable();
            }
            // Both configurations are dropped first, so init() below sees an empty datamart and
            // can only end in NO_CONFIG or DIFFERENT_CONFIG.
            configuration = null;
            configuration2deploy = null;
            DqdDatamartVersionValidator validator = null;
            VersionInfo currentVersion = DqdDatamartVersionValidator.getNonDevActualVersion();
            try {
                validator = DqdDatamartVersionValidatorFactory.create(datamartConfig.getDatamart(), datamartConfig.getDatamartPrefix(), context);
                // Order matters: the version table is reset and stamped, the data and context
                // files are removed, init() rebuilds the state, and only then is the version
                // upgrade marked finished.
                validator.clearVersionTable(); //clearing datamart version and adding new datamart version
                validator.addVersion(currentVersion, "Datamart cleared", false);
                datamart.clearDatamart();
                clearContext();
                // Nothing in this method re-enables the executor, so it stays disabled until a
                // refresh or deploy ends in OK.
                init();
                validator.finishVersionUpgrade(currentVersion);
            } catch (DqdException ex) {
                // Names the version table in the log. For example, the prefix DQ_ gives
                // DQ_DATAMART_VERSION; without a prefix the name is plain DATAMART_VERSION.
                String prefix = datamartConfig.getDatamartPrefix();
                String tableName = "DATAMART_VERSION";
                if (prefix != null) {
                    tableName = prefix + tableName;
                }
                String msg = MessageFormat.format(
                        "Clearing datamart failed in critical section." +
                                "Check whether table {0} is in consistent state." +
                                "If so, refreshing configuration should fix engine state.",
                        tableName);
                logger.fatal(msg, ex);
                // INVALID makes the next refresh re-check datamart consistency before it touches
                // the configuration.
                state = new DqdEngineState(DqdEngineStateCode.INVALID, ex);
                throw ex;
            } finally {
                if (validator != null) {
                    validator.dispose();
                }
            }
        }
        logger.info("Datamart cleared.");
        return true;
    }

    /**
     * Clears the context's parent folder, the same folder that uploadConfiguration extracts into;
     * failures are only logged so that clearing the datamart can continue.
     */
    private void clearContext() throws DqdConfigException {
        File ctxRoot = context.resolveFile("..");
        try {
            deleteDirContentRecursively(ctxRoot);
        } catch (Exception e) {
            logger.warn("Failed to clear context", e);
        }
    }

    /**
     * Recurses into subdirectories and deletes each regular file it finds. A null listing (not a
     * directory, or unreadable) is treated as empty.
     */
    private void deleteDirContentRecursively(File dir) throws IOException {
        File[] content = dir.listFiles();
        if (content == null) {
            return;
        }
        for (File file : content) {
            if (file.isDirectory()) {
                deleteDirContentRecursively(file);
            } else {
                Files.delete(file.toPath());
            }
        }
    }

    @Override
    public String getDatamartName() {
        // Returns the datamart config's string form, which is also used in the "Deployed to" state
        // message.
        return datamartConfig.toString();
    }

    @Override
    public DqdDatamart getDatamart() {
        return datamart;
    }

    @Override
    public IDqdExecutor getExecutor() {
        return executor;
    }

    @Override
    public IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider getEffectiveDateProvider() {
        return dateProvider;
    }

    @Override
    public void stop() {
        // Null checks let stop() run on an engine whose construction ended early.
        if (executor != null) {
            executor.stop();
        }
        if (context != null) {
            context.dispose();
        }
    }
}
