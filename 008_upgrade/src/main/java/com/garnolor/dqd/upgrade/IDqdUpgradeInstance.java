package com.garnolor.dqd.upgrade;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.upgrade.utils.DqdDbUpgradeService;

/**
 * Context handed to each migration. Migrations take their sub-logger and db service from here, so
 * they all share one db service.
 */
public interface IDqdUpgradeInstance {
  /**
   * Checks, if current datamart is compatible with the running DQD. Returns true, if the datamart is compatible.
   *
   * @return true if datamart is up-to-date
   * @throws DqdException when something fails
   */
  boolean isCompatible() throws DqdException;

  /**
   * Runs the upgrade process.
   *
   * @throws DqdException when something fails
   */
  void run() throws DqdException;

  /**
   * Creates sub-logger with the given name.
   *
   * @param name the name of created sub-logger
   * @return the new logger
   */
  ILogger createSubLogger(String name);

  /**
   * Returns the service providing db-connection and its other fetures.
   *
   * @return the upgrade db service instance
   */
  DqdDbUpgradeService getDbService();
}
