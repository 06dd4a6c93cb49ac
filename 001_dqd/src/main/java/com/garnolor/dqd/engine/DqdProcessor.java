package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.internal.cmdline.DqdCmdLineProcessorEngineBase;
import com.garnolor.dqd.internal.engine.DqdEngine;

/**
 * The entry point for DQD processing.
 *
 */
public class DqdProcessor extends DqdCmdLineProcessorEngineBase {

    /**
     * Constructor. Creates the DQD Processor with given options.
     *
     * @param args command line arguments
     * @throws GetoptException when there is a problem during loading of options
     */
    private DqdProcessor(String[] args, ILogger logger) throws GetoptException {
        super(args, logger);
    }

    /**
     * The main method called from command line.
     */
    public static void main(String[] args) {
        // Console output only; the same logger receives the fatal message on failure.
        ILogger logger = StdOutLogger.INSTANCE;

        try {

            // Option parsing errors thrown by the constructor are caught below and also give exit
            // code 18.
            DqdProcessor dqdProcessor = new DqdProcessor(args, logger);
            dqdProcessor.execute();

            // Exit codes match DqdProcessingRunner.launch: 0 on success, 18 on any Throwable,
            // including Errors.
            System.exit(0);
        } catch (Throwable t) {
            logger.fatal("Processing failed.", t);
            System.exit(18);
        }
    }

    @Override
    protected IDqdEngine createEngine(
        String configFile,
        String engineRuntimeFile,
        IDqdDatamart.DqdDatamartConfig datamartConfig, 
        IDqdContext context
    ) throws DqdException {
        // The runtime configuration provider comes from the context's component service and is
        // passed to the engine as returned.
        IDqdServiceBasedRuntimeConfigurationProvider runtimeConfigProvider = context.getComponentService(IDqdServiceBasedRuntimeConfigurationProvider.class);
        return new DqdEngine(configFile, engineRuntimeFile, datamartConfig, context, runtimeConfigProvider);
    }

}
