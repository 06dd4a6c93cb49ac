/*
 * Builds and holds every component a processing run needs, exposed as public final fields. The
 * `create` overloads chain in this order: options, then runtime configuration, then a command-line
 * context with database, adapter, contributed-support, object-storage and runtime-configuration
 * services, then a license check. After that the configuration file is read and compared with the
 * configuration stored in the datamart, and finally preferences, the effective-date provider and
 * drill-through are built from the datamart configuration. Construction stops with an exception if
 * the license does not allow the engine, if the file or the datamart configuration is missing, or
 * if the two configurations differ.
 */
package com.garnolor.dqd.engine;

import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.license.EffectiveLicense;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.LicenseOption;
import com.garnolor.dqc.commons.license.ProductDescriptor;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.model.licenses.CoreLicenseManagerProvider;
import com.garnolor.dqc.processor.bin.CifProcessor;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.processor.engine.InvalidRuntimeConfigException;
import com.garnolor.dqc.processor.internal.management.CpuAffinityMonitor;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.beans.DqdPreferencesBean;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdEffectiveDateProviderConfig;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.datamart.db.DqdDbLayer;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidator;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidatorFactory;
import com.garnolor.dqd.engine.sources.date.NowDateProvider;
import com.garnolor.dqd.internal.cmdline.DqdCmdLineContext;
import com.garnolor.dqd.internal.cmdline.DqdOptionsBean;
import com.garnolor.dqd.internal.engine.DqdRuntimePreferences;
import com.garnolor.dqd.internal.engine.config.DqdConfigComparator;
import com.garnolor.dqd.internal.engine.config.DqdConfigDiffUtil;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference;
import com.garnolor.dqd.internal.engine.config.DqdConfigVersionValidator;
import com.garnolor.dqd.internal.engine.process.DqdFileBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.internal.engine.process.DqdLocalRuntimeConfigurationProvider;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimePreferences;
import com.garnolor.dqd.internal.engine.process.dt.DqdDrillThrough;
import com.garnolor.dqd.internal.factory.DqdRuntimeFactory;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Element;

public class DqdProcessingComponents {
    public final RuntimeConfiguration runtimeConfig;
    /**
     * The local context rooted at the configuration file, not the parent context passed to
     * `create`.
     */
    public final IDqdContext context;
    public final DqdConfiguration dqdConfiguration;
    public final IDqdRuntimePreferences preferences;
    public final DqdDatamart datamart;
    public final IDqdDrillThrough drillThrough;
    public final IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider dateProvider;
    /**
     * The parameter map taken from the options as is.
     */
    public final Map<String, String> params;

    private DqdProcessingComponents(RuntimeConfiguration runtimeConfig, IDqdContext context, DqdConfiguration dqdConfiguration, IDqdRuntimePreferences preferences,
                                    DqdDatamart datamart, IDqdDrillThrough drillThrough, IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider dateProvider,
                                    Map<String, String> params) {
        this.runtimeConfig = runtimeConfig;
        this.context = context;
        this.dqdConfiguration = dqdConfiguration;
        this.preferences = preferences;
        this.datamart = datamart;
        this.drillThrough = drillThrough;
        this.dateProvider = dateProvider;
        this.params = params;
    }

    /**
     * Looks up each code in the datamart configuration; the first unknown code fails through
     * `assertNotNull` with the code in the message, and an empty call checks nothing.
     */
    public void validateSysCodes(String... sysCodes) throws DqdConfigException {
        for (String sysCode : sysCodes) {
            IDqdConfiguration.IDqdSystem system = dqdConfiguration.getSystemByCode(sysCode);
            context.assertNotNull(system, "Unknown system code {0}.", sysCode);
        }
    }

    /**
     * Full path from options alone: the runtime configuration is read from the option files, then
     * a fresh command-line context is built on it.
     */
    public static DqdProcessingComponents create(DqdOptionsBean options, ILogger logger) throws Exception {
        RuntimeConfiguration runtimeConfig = createRuntimeConfig(options, logger);
        IDqdContext parentCtx = createConfigContext(runtimeConfig, logger);
        return create(parentCtx, runtimeConfig, options);
    }

    /**
     * For callers that already have a runtime configuration but still need a new context.
     */
    public static DqdProcessingComponents create(RuntimeConfiguration runtimeConfig, DqdOptionsBean options, ILogger logger) throws Exception {
        IDqdContext parentCtx = createConfigContext(runtimeConfig, logger);
        return create(parentCtx, runtimeConfig, options);
    }

    /**
     * The license check runs first, so an unlicensed engine stops before any file or datamart
     * access.
     */
    public static DqdProcessingComponents create(IDqdContext parentCtx, RuntimeConfiguration runtimeConfig, DqdOptionsBean options) throws Exception {
        checkLicense(options.getLicense(), parentCtx.getLogger());

        // init cmd line config
        String configFileName = options.getDqdConfig();

        // The name is resolved against the parent context's file system, and its existence is
        // asserted right after, with the name filling the message.
        File configFile = parentCtx.resolveFile(configFileName);
        parentCtx.assertFileExists(configFileName, "The configuration file {0} not found.");
        // create local context so that relative file lookups are properly resolved
        IDqdContext configCtx = getLocalContext(parentCtx, configFileName);
        // Every component built below receives this local context rather than `parentCtx`.
        DqdConfigBean configBean = readConfigFile(configCtx, configFile);

        // init config from datamart
        DqdDatamart datamart = createDatamart(configCtx, options);
        // The datamart is created only after its version check passes (see `createDatamart`), and
        // the stored configuration must exist, otherwise the assertion reports the datamart name
        // and prefix.
        DqdConfiguration dqdConfiguration = datamart.loadConfig(configCtx);
        configCtx.assertNotNull(dqdConfiguration,
                "Configuration not found in ({0}:{1}) datamart.",
                options.getDatamart(),
                options.getDatamartPrefix());

        // compare config from datamart to config from cmd line
        DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> difference = DqdConfigComparator.compareConfigurations(dqdConfiguration.getConfigBean(), configBean);
        if (!difference.isSame()) {
            DqdConfigDiffUtil.printDifference(difference, parentCtx.getLogger());
            throw new DqdConfigException(configCtx.getCurrentConfigurationArtifact(), "Configuration is different from datamart.");
        }

        // init components
        datamart.initDrillThrough(dqdConfiguration);
        datamart.initFilters(dqdConfiguration);

        DqdPreferencesBean prefBean = dqdConfiguration.getConfigBean().getPreferences();
        IDqdRuntimePreferences preferences = new DqdRuntimePreferences(prefBean, configCtx);
        // A missing effective-date provider setting falls back to the current date; see
        // `createEffectiveDateProvider`.
        IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider dateProvider = createEffectiveDateProvider(prefBean.getEffectiveDateProvider(), configCtx);
        IDqdDrillThrough drillThrough = new DqdDrillThrough(prefBean.getDrillThrough(), configCtx);

        return new DqdProcessingComponents(runtimeConfig, configCtx, dqdConfiguration, preferences, datamart, drillThrough, dateProvider, options.getParams());
    }

    /**
     * Builds the services from the runtime configuration and registers them by interface on a
     * context labelled `(command line)`. The contributed-support registry is built before the file
     * system because the file system needs it together with the roots and path variables. The
     * single database support instance backs both the registered `IDatabaseSupport` and the
     * runtime configuration provider.
     */
    public static IDqdContext createConfigContext(RuntimeConfiguration runtimeConfig, ILogger logger) throws Exception {
        IDatabaseSupport dbSupport = RuntimeConfigurationHelper.createDatabaseSupport(runtimeConfig);
        IAdapterSupport adapterSupport = RuntimeConfigurationHelper.createAdapterSupport(runtimeConfig);
        IContributedSupportRegistry contributedSupport = RuntimeConfigurationHelper.createContributedSupportRegistry(runtimeConfig);
        IFileSystem fs = RuntimeConfigurationHelper.createFileSystem(runtimeConfig.getFsRoots(), runtimeConfig.getPathVariables(), contributedSupport);
        IDqdServiceBasedRuntimeConfigurationProvider runtimeConfigProvider = new DqdLocalRuntimeConfigurationProvider(dbSupport, logger);
        DqdCmdLineContext configCtx = new DqdCmdLineContext(fs, logger, "(command line)");

        configCtx.registerService(IDatabaseSupport.class, dbSupport);
        configCtx.registerService(IDqdServiceBasedRuntimeConfigurationProvider.class, runtimeConfigProvider);
        configCtx.registerService(IAdapterSupport.class, adapterSupport);
        configCtx.registerService(IContributedSupportRegistry.class, contributedSupport);
        configCtx.registerService(IObjectStorageContext.class, new DefaultObjectStorageContext());

        return configCtx;
    }

    private static IDqdContext getLocalContext(IDqdContext ctx, String refFile) throws DqdConfigException {
        return ctx.createLocalContext(ctx.resolveFile(refFile));
    }

    /**
     * Either option path may be null, which yields a default configuration. The engine
     * configuration is applied to the global one through the file-based provider, and a
     * `DqdException` from that step is rethrown as `InvalidRuntimeConfigException` carrying only
     * its message.
     */
    public static RuntimeConfiguration createRuntimeConfig(DqdOptionsBean options, ILogger logger) throws InvalidRuntimeConfigException {
        RuntimeConfiguration globalRtc = readRuntimeConfigFile(options.getRuntimeConfig());
        RuntimeConfiguration localRtc = readRuntimeConfigFile(options.getEngineRuntimeConfig());

        DqdFileBasedRuntimeConfigurationProvider runtimeConfigProvider = new DqdFileBasedRuntimeConfigurationProvider(globalRtc, logger);

        try {
            runtimeConfigProvider.setEngineConfiguration(localRtc);
        } catch (DqdException e) {
            throw new InvalidRuntimeConfigException(e.getMessage());
        }

        return runtimeConfigProvider.getConfiguration();
    }

    /**
     * A null path means no file was given, so the helper's default configuration is used instead
     * of reading a file.
     */
    private static RuntimeConfiguration readRuntimeConfigFile(String path) throws InvalidRuntimeConfigException {
        if (path == null) {
            return RuntimeConfigurationHelper.createConfiguration();
        } else {
            return RuntimeConfigurationHelper.createConfiguration(new File(path));
        }
    }

    /**
     * The version is read from the root element and validated before the bean is bound. A
     * `DqdConfigException` from validation passes through unchanged, while any other throwable,
     * including XML parse errors and binding failures, is wrapped with the context's current
     * configuration artifact.
     */
    private static DqdConfigBean readConfigFile(IDqdContext context, File configFile) throws DqdConfigException {
        DqdConfigBean configBean = new DqdConfigBean();

        try {
            Element el = XmlDomUtil.createRootElement(configFile);
            String configFilePath = configFile.getAbsolutePath();

            String version = DqdConfigVersionValidator.getVersionFromConfig(el);
            DqdConfigVersionValidator.validateDeployingConfigurationVersion(version, configFilePath);

            BeanUtil.setUpBean(configBean, el);
        } catch (DqdConfigException e) {
            throw e;
        } catch (Throwable t) {
            throw new DqdConfigException(context.getCurrentConfigurationArtifact(), t);
        }

        return configBean;
    }

    /**
     * The version validator is disposed in `finally` even when validation throws, and the database
     * layer is created only after validation succeeds.
     */
    private static DqdDatamart createDatamart(IDqdContext context, DqdOptionsBean options) throws DqdException {
        DqdDatamartVersionValidator validator = DqdDatamartVersionValidatorFactory.create(options.getDatamart(), options.getDatamartPrefix(), context);
        try {
            validator.validate(true);
        } finally {
            validator.dispose();
        }

        AtaDbLayer dbLayer = DqdDbLayer.createDbLayer(options.getDatamart(), options.getDatamartPrefix(), context);
        return new DqdDatamart(dbLayer);
    }

    /**
     * With no provider configured, `NowDateProvider` is used; otherwise the adapted factory for
     * the configuration is retrieved and asked to create the provider in the given context.
     */
    private static IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider createEffectiveDateProvider(IDqdEffectiveDateProviderConfig effectiveDateProviderConfig, IDqdContext context) throws DqdConfigException {
        if (effectiveDateProviderConfig == null) {
            return new NowDateProvider();
        }

        IDqdEffectiveDateProviderFactory factory = (IDqdEffectiveDateProviderFactory) DqdRuntimeFactory.retrieveAdaptedFactory(effectiveDateProviderConfig);
        return factory.create(context);
    }

    /**
     * Throws the unchecked `IllegalStateException` in two cases: when no license permits the DQD
     * engine, or when the licensed CPU count cannot be ensured. The CPU affinity monitor is
     * started only for a positive licensed CPU count.
     */
    private static void checkLicense(String license, ILogger logger) {
        PluginConfiguration cfg = PluginConfiguration.getInstance();
        IMessageResources ress = cfg.getMessageResources();
        EffectiveLicense lic = verifyLicense(license, ress, logger);
        if (lic == null) {
            throw new IllegalStateException("No suitable license found.");
        }

        if (!CifProcessor.ensureCpuCount(lic.getCpuCount(), ress, logger)) {
            throw new IllegalStateException(ress.getMessage("processor.errors.cpuAffinity"));
        }

        if (lic.getCpuCount() > 0) {
            new CpuAffinityMonitor(lic.getCpuCount()).start(logger);
        }
    }

    /**
     * The default license manager is set up only once per process, from the license option split
     * into files; later calls reuse it, so a different license argument then has no effect. The
     * status is printed on every call. The result is null, after two fatal log lines, when there
     * is no effective license or it lacks the DQD engine option.
     */
    private static EffectiveLicense verifyLicense(String license, IMessageResources ress, ILogger logger) {
        PluginConfiguration cfg = PluginConfiguration.getInstance();

        if (!CoreLicenseManagerProvider.isSetUp()) {
            File[] licenseFiles = FilesystemUtils.splitAsFiles(license);
            CoreLicenseManagerProvider.setupDefaultInstance(ProductDescriptor.DQC, cfg.getPurityVersion(), true, licenseFiles);
        }

        LicenseManager lManager = CoreLicenseManagerProvider.getDefaultInstance();
        lManager.printLicenseStatus(logger, ress);

        EffectiveLicense lic = lManager.getEffectiveLicense();
        if (lic == null || !lic.allowsOption(LicenseOption.OPTION_DQD_ENGINE)) {
            logger.fatal(ress.getMessage("processor.license.not_verified"));
            logger.fatal("\t" + new LicenseManager.Failure("dqd.license.dqdEngineNotLicensed", null).getWritableForm(ress));
            lic = null;
        }
        return lic;
    }
}
