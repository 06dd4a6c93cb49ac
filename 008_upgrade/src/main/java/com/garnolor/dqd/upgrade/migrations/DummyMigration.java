/*
 * Placeholder migration for the running version, appended when no registered migration reaches it.
 * It changes nothing in the datamart tables, but its configuration step stamps the running version
 * into the active configuration, and it logs under a sub-logger named after the short version
 * string.
 */
package com.garnolor.dqd.upgrade.migrations;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.upgrade.IDqdUpgradeInstance;
import com.garnolor.dqd.upgrade.utils.DqdDbUpgradeService;

public class DummyMigration implements IDqdMigration {
  private final VersionInfo currentVersion;
  private final ILogger logger;
  private final DqdDbUpgradeService dbService;

  private DqdMigrationState state = DqdMigrationState.NOT_STARTED;

  public DummyMigration(VersionInfo currentVersion, IDqdUpgradeInstance upgradeInstance) {
    this.currentVersion = currentVersion;
    this.logger = upgradeInstance.createSubLogger(currentVersion.toShortVersionString());
    this.dbService = upgradeInstance.getDbService();
  }

  @Override
  public ILogger getLogger() {
    return logger;
  }

  @Override
  public VersionInfo getVersionInfo() {
    return currentVersion;
  }

  @Override
  public void migrateDatamart() {
    // No table work is done; the state only moves from NOT_STARTED to FINALIZING.
    state = DqdMigrationState.FINALIZING;
  }

  @Override
  public void migrateConfiguration() throws DqdException {
    new DefaultDqdConfigMigration(logger, dbService, currentVersion).migrateDqdConfig();
  }

  @Override
  public DqdMigrationState getState() {
    return state;
  }
}
