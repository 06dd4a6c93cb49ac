/*
 * Prepares what an evaluation outside the processor engine needs. createContext builds a
 * DqdEvalContext over a relative file system and registers the database, runtime configuration,
 * adapter, contributed support and object storage services, all derived from one
 * RuntimeConfiguration. readDqdConfiguration loads a DQD configuration XML, checks its version,
 * binds it into a DqdConfigBean and turns that into a DqdConfiguration with the given context.
 * Because the context is an argument, it must exist before reading when the two are used together.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.model.internal.modelimpl.RelativeFileSystem;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdFileBasedRuntimeConfigProvider;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.datamart.DqdConfigurationProvider;
import com.garnolor.dqd.internal.engine.config.DqdConfigVersionValidator;
import com.garnolor.dqd.internal.engine.process.DqdFileBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.internal.engine.process.DqdLocalRuntimeConfigurationProvider;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Element;

public class DqdEvalHelper {

    /**
     * Creates context for evaluation and add the required services
     * 
     * @param fs            this is root FS, the virtual relative one is created in here 
     * @param rootFolder    configuration root folder
     * @param runtimeConfig runtime config
     * @param logger        logger
     * @return configuration context
     * @throws DqdException error while creating the context
     */
    public static DqdEvalContext createContext(IFileSystem fs, File rootFolder, RuntimeConfiguration runtimeConfig, ILogger logger) throws DqdException {
        // One database support instance is shared by the local runtime configuration provider and
        // the context's service registry.
        IDatabaseSupport dbSupport = RuntimeConfigurationHelper.createDatabaseSupport(runtimeConfig);
        IDqdServiceBasedRuntimeConfigurationProvider localRuntimeConfigProvider = new DqdLocalRuntimeConfigurationProvider(dbSupport, logger);
        DqdFileBasedRuntimeConfigurationProvider provider = new DqdFileBasedRuntimeConfigurationProvider(runtimeConfig, logger);
        IAdapterSupport adapterSupport = RuntimeConfigurationHelper.createAdapterSupport(runtimeConfig);
        IContributedSupportRegistry contributedSupport = RuntimeConfigurationHelper.createContributedSupportRegistry(runtimeConfig);

        // The context resolves paths relative to rootFolder, and "(evaluation)" is used as its
        // artifact name.
        DqdEvalContext configCtx = new DqdEvalContext(new RelativeFileSystem(fs, rootFolder), logger, "(evaluation)");
        // Services are keyed by the interface class that getComponentService is later asked for;
        // the previous value returned by registerService is not needed here.
        configCtx.registerService(RuntimeConfiguration.class, runtimeConfig);
        configCtx.registerService(IDqdFileBasedRuntimeConfigProvider.class, provider);
        configCtx.registerService(IDatabaseSupport.class, dbSupport);
        configCtx.registerService(IDqdServiceBasedRuntimeConfigurationProvider.class, localRuntimeConfigProvider);
        configCtx.registerService(IAdapterSupport.class, adapterSupport);
        configCtx.registerService(IContributedSupportRegistry.class, contributedSupport);
        configCtx.registerService(IObjectStorageContext.class, new DefaultObjectStorageContext());

        // The provider is already registered, so setting its engine configuration afterwards still
        // reaches the same instance through the context.
        localRuntimeConfigProvider.setEngineConfiguration(RuntimeConfigurationHelper.createConfiguration());
        return configCtx;
    }

    /**
     * Reads in DQD configuration
     *
     * @param fs file system
     * @param configFileName config file name in the file system
     * @param context context
     * @return configuration
     * @throws DqdConfigException error while reading
     */
    public static DqdConfiguration readDqdConfiguration(IFileSystem fs, String configFileName, IDqdContext context) throws DqdConfigException {
        // The file is version-checked and bound before the configuration provider sees it.
        DqdConfigBean configBean = readAndValidateConfigFile(fs, configFileName);
        return DqdConfigurationProvider.provideConfiguration(configBean, context);
    }

    private static DqdConfigBean readAndValidateConfigFile(IFileSystem fs, String configFileName) throws DqdConfigException {
        // A DqdConfigException passes through unchanged; any other Throwable, Errors included, is
        // wrapped with the file name.
        try {
            DqdConfigBean configBean = new DqdConfigBean();
            File configFile = fs.getFile(configFileName);
            Element el;
            // try-with-resources closes the stream as soon as the DOM is built, before the version
            // check.
            try (FileInputStream in = new FileInputStream(configFile)) {
                el = XmlDomUtil.createRootElementFromStream(in);
            }

            // The version is validated before binding, so an unsupported configuration fails
            // without filling the bean.
            String version = DqdConfigVersionValidator.getVersionFromConfig(el);
            DqdConfigVersionValidator.validateDeployingConfigurationVersion(version, configFileName);

            BeanUtil.setUpBean(configBean, el);
            return configBean;
        } catch (DqdConfigException e) {
            // pass unmodified
            throw e;
        } catch (Throwable t) {
            // wrap
            throw new DqdConfigException(configFileName, t);
        }
    }
}
