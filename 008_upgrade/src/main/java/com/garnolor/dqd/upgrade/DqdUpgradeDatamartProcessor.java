/*
 * Command-line entry point that upgrades a datamart: main builds the processor from the arguments,
 * runs it, and turns any Throwable into a fatal log entry and a nonzero exit status. The processor
 * accepts no extra command arguments, and executeImpl hands the actual work to a
 * DqdUpgradeInstance opened for the given datamart configuration.
 */
package com.garnolor.dqd.upgrade;

import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.internal.cmdline.DqdCmdLineProcessor;

import java.text.MessageFormat;

public class DqdUpgradeDatamartProcessor extends DqdCmdLineProcessor {
  public DqdUpgradeDatamartProcessor(String[] args, ILogger logger) throws GetoptException {
    super(args, logger);
  }

  public static void main(String[] args) {
    ILogger logger = StdOutLogger.INSTANCE;

    try {
      DqdCmdLineProcessor processor = new DqdUpgradeDatamartProcessor(args, logger);
      processor.execute();
      System.exit(0);
    } catch (Throwable t) {
      logger.fatal("Upgrading datamart failed.", t);
      System.exit(18);
    }
  }

  /**
   * Any leftover command argument is rejected; an empty array is returned unchanged.
   */
  protected String[] getCommandArguments(String[] commandArgs) {
    if (commandArgs.length > 0) {
      throw new IllegalArgumentException(MessageFormat.format("Illegal number of arguments: {0}.", commandArgs.length));
    } else {
      return commandArgs;
    }
  }

  protected void executeImpl(IDqdDatamart.DqdDatamartConfig datamartConfig, IDqdContext configContext) throws Exception {
    ILogger logger = configContext.getLogger();
    // Try-with-resources closes the instance, and with it the database service, even when run
    // throws.
    try (DqdUpgradeInstance upgradeProcess = new DqdUpgradeInstance(logger, configContext, datamartConfig);) {
      upgradeProcess.run();
    }
  }
}
