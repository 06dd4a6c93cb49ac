/*
 * Base class for DQD command-line tools. The constructor parses the options into a DqdOptionsBean
 * with Getopt and lets the subclass choose which of the leftover words are its arguments. execute
 * then checks the license, builds a command-line context filled with the runtime services, builds
 * the datamart settings from the options, and hands both to the subclass's executeImpl. Each step
 * throws on failure, so a later step never runs on an earlier step's failed result.
 */
package com.garnolor.dqd.internal.cmdline;

import com.garnolor.dqc.commons.getopt.Getopt;
import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.license.EffectiveLicense;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.LicenseOption;
import com.garnolor.dqc.commons.license.ProductDescriptor;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.model.licenses.CoreLicenseManagerProvider;
import com.garnolor.dqc.processor.bin.CifProcessor;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.processor.internal.management.CpuAffinityMonitor;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqd.commons.utils.EnvContextUtils;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.core.IDqdFileBasedRuntimeConfigProvider;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.internal.engine.process.DqdFileBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.internal.engine.process.DqdLocalRuntimeConfigurationProvider;

import java.io.File;

/** Base of command-line processor. */
public abstract class DqdCmdLineProcessor {

    protected final ILogger logger;
    protected final DqdOptionsBean options = new DqdOptionsBean();
    protected final String[] args;

    public DqdCmdLineProcessor(String[] args, ILogger logger) throws GetoptException {
        this.logger = logger;
        // Getopt fills options from the recognised flags and returns the words that remain. Those
        // words are then narrowed by the subclass.
        String[] commands = Getopt.getopt(args, options);
        this.args = getCommandArguments(commands);
    }

    public void execute() throws Exception {
        // The license is checked first, so an unlicensed run throws before any runtime
        // configuration or database support is created.
        checkLicense();

        DqdCmdLineContext configContext = getContext();
        IDqdDatamart.DqdDatamartConfig datamartConfig = getDatamartConfig();

        executeImpl(datamartConfig, configContext);
    }

    /**
     *  Get other arguments from command line.
     */
    protected abstract String[] getCommandArguments(String[] arguments);

    protected abstract void executeImpl(IDqdDatamart.DqdDatamartConfig datamartConfig, IDqdContext context) throws Exception;

    protected void checkLicense() {
        PluginConfiguration cfg = PluginConfiguration.getInstance();
        IMessageResources ress = cfg.getMessageResources();
        EffectiveLicense lic = verifyLicense(options.getLicense(), ress, logger);
        // verifyLicense returns null both when no license was found and when the license lacks the
        // DQD engine option.
        if (lic == null) {
            throw new IllegalStateException("No suitable license found.");
        }
        // The CPU check is given the license's CPU count. A false result aborts the run with the
        // localized affinity message.
        if (!CifProcessor.ensureCpuCount(lic.getCpuCount(), ress, logger)) {
            throw new IllegalStateException(ress.getMessage("processor.errors.cpuAffinity"));
        }
        // A monitor is started only for a positive CPU count, so a count of 0 starts none.
        if (lic.getCpuCount() > 0) {
            new CpuAffinityMonitor(lic.getCpuCount()).start(logger);
        }

    }

    private EffectiveLicense verifyLicense(String license, IMessageResources ress, ILogger logger) {
        // The license option may name several files. All of them are passed to the license
        // manager.
        File[] licenseFiles = FilesystemUtils.splitAsFiles(license);
        PluginConfiguration cfg = PluginConfiguration.getInstance();
        // Installs the default license manager that the next line reads back, so these two calls
        // have to stay in this order.
        CoreLicenseManagerProvider.setupDefaultInstance(ProductDescriptor.DQC, cfg.getPurityVersion(), true, licenseFiles);
        LicenseManager lManager = CoreLicenseManagerProvider.getDefaultInstance();
        lManager.printLicenseStatus(logger, ress);
        EffectiveLicense lic = lManager.getEffectiveLicense();
        // A license that exists but does not allow the DQD engine is logged as not verified and
        // then discarded by setting it to null.
        if (lic == null || !lic.allowsOption(LicenseOption.OPTION_DQD_ENGINE)) {
            logger.fatal(ress.getMessage("processor.license.not_verified"));
            logger.fatal("\t" + new LicenseManager.Failure("dqd.license.dqdEngineNotLicensed", null).getWritableForm(ress));
            lic = null;
        }
        return lic;
    }

    protected DqdCmdLineContext getContext() throws Exception {
        // The runtime configuration is loaded from the runtime-config option. The same option
        // value is passed again below to create the adapter support.
        RuntimeConfiguration runtimeConfig = EnvContextUtils.createRuntimeConfig(options.getRuntimeConfig());
        IDqdFileBasedRuntimeConfigProvider sparkRuntimeConfigProvider = new DqdFileBasedRuntimeConfigurationProvider(runtimeConfig, logger);

        IDatabaseSupport dbSupport = EnvContextUtils.createDatabaseSupport(runtimeConfig.getDataSources(), logger);
        IAdapterSupport adapterSupport = CifProcessor.createAdapterSupport(runtimeConfig, options.getRuntimeConfig());
        IContributedSupportRegistry contributedSupport = RuntimeConfigurationHelper.createContributedSupportRegistry(runtimeConfig);
        // Relative paths in the file system resolve against the process's current working
        // directory.
        IFileSystem fs = CifProcessor.createFileSystem(runtimeConfig, contributedSupport, new File("."));
        IDqdServiceBasedRuntimeConfigurationProvider localRuntimeConfigProvider = new DqdLocalRuntimeConfigurationProvider(dbSupport, logger);

        // "(command line)" is the current configuration artifact label that is passed to the base
        // context.
        DqdCmdLineContext configCtx = new DqdCmdLineContext(fs, logger, "(command line)");
        // Each service is registered under the interface class that callers look it up by.
        // IFileSystem is left out because the context returns its fs field for that class.
        configCtx.registerService(RuntimeConfiguration.class, runtimeConfig);
        configCtx.registerService(IDqdFileBasedRuntimeConfigProvider.class, sparkRuntimeConfigProvider);
        configCtx.registerService(IDatabaseSupport.class, dbSupport);
        configCtx.registerService(IDqdServiceBasedRuntimeConfigurationProvider.class, localRuntimeConfigProvider);
        configCtx.registerService(IAdapterSupport.class, adapterSupport);
        configCtx.registerService(IContributedSupportRegistry.class, contributedSupport);
        configCtx.registerService(IObjectStorageContext.class, new DefaultObjectStorageContext());

        return configCtx;
    }

    protected IDqdDatamart.DqdDatamartConfig getDatamartConfig() {
        // The datamart and its prefix are taken directly from the parsed options.
        return new IDqdDatamart.DqdDatamartConfig(
            options.getDatamart(),
            options.getDatamartPrefix()
        );
    }
}
