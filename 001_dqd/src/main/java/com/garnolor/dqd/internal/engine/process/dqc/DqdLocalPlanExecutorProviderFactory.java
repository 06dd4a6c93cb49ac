/*
 * Builds a plan executor provider from a plan file name. The file is resolved through the context
 * and loaded into a model, using the file system, database support and contributed supports from
 * context services plus the given model parameters. The model is then validated, its messages are
 * printed to the context logger, and a fatal result stops creation. The provider is created with a
 * parallelism of 1.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;

import java.io.File;
import java.util.Map;

public class DqdLocalPlanExecutorProviderFactory implements IDqdPlanExecutorProviderFactory {
    private static final int PARALLELISM = 1;
    private IDqdContext ctx;

    public DqdLocalPlanExecutorProviderFactory(IDqdContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public DqdLocalPlanExecutorProvider createPlanExecutorProvider(String planFileName, Map<String, String> modelParams) throws DqdConfigException {
        ILogger logger = this.ctx.getLogger();

        try {
            File planFile = this.ctx.resolveFile(planFileName);
            ProcessorEngine pe = ProcessorEngine.INSTANCE;
            IDqdServiceBasedRuntimeConfigurationProvider runtimeConfigProvider = this.ctx.getComponentService(IDqdServiceBasedRuntimeConfigurationProvider.class);
            IDatabaseSupport dbSupport = runtimeConfigProvider.getDatabaseSupport();
            IFileSystem fs = runtimeConfigProvider.getFileSystem(this.ctx);
            IContributedSupportRegistry contributedSupport = this.ctx.getComponentService(IContributedSupportRegistry.class);
            IModel model = pe.createModel(planFile, fs, dbSupport, contributedSupport, modelParams);
            ModelMessages mms = model.validate();
            // Messages are printed before the fatal check, so a rejected plan still logs its
            // problems.
            mms.printMessages(PluginConfiguration.getInstance().getMessageResources(), logger);
            if (mms.isFatal()) {
                // This throw sits inside the try, so the catch below wraps it as the cause of a
                // second DqdConfigException.
                throw new DqdConfigException(this.ctx.getCurrentConfigurationArtifact(), "Cannot start '" + planFile + "' due to severe errors");
            } else {
                return new DqdLocalPlanExecutorProvider(this.ctx, model, planFile, 1);
            }
        } catch (Exception e) {
            // Any failure, including one from file resolution or model loading, becomes a
            // DqdConfigException tied to the current configuration artifact.
            throw new DqdConfigException(this.ctx.getCurrentConfigurationArtifact(), e);
        }
    }
}
