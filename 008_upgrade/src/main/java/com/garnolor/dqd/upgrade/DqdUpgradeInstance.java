/*
 * Drives a datamart upgrade over one database connection: the constructors open a connector for
 * the datamart's data source and build both the upgrade database service and the version validator
 * on it. run compares the datamart's recorded version with the running version, and if they are
 * not compatible applies each newer migration in order, recording version progress around each
 * step. The instance also serves the migrations themselves, handing out sub-loggers and the shared
 * database service, and close releases that service.
 */
package com.garnolor.dqd.upgrade;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.datamart.db.DqdDbLayer;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidator;
import com.garnolor.dqd.upgrade.migrations.DqdMigrationProvider;
import com.garnolor.dqd.upgrade.migrations.IDqdMigration;
import com.garnolor.dqd.upgrade.utils.DqdDbUpgradeService;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

public class DqdUpgradeInstance implements IDqdUpgradeInstance, AutoCloseable {
  private final ILogger logger;
  private final DqdDbUpgradeService dbService;

  /**
   * Not final because it is assigned inside setupDb rather than directly in the constructor; it
   * shares the connector used by dbService.
   */
  private DqdDatamartVersionValidator versionValidator;

  public DqdUpgradeInstance(ILogger logger, IDqdContext ctx, IDqdDatamart.DqdDatamartConfig configuration) throws DqdException {
    this(logger,
            configuration.getDatamartPrefix(),
            DqdDbLayer.getDataSource(configuration.getDatamart(), configuration.getDatamartPrefix(), ctx)
    );
  }

  public DqdUpgradeInstance(ILogger logger, String prefix, IDataSource dataSource) throws DqdException {
    this.logger = logger;
    dbService = setupDb(prefix, dataSource);
  }

  /**
   * Opens the connector, wrapping an SQLException in DqdException, then builds the service and the
   * validator on the same connector so migration work and version records go through one
   * connection.
   */
  private DqdDbUpgradeService setupDb(String prefix, IDataSource dataSource) throws DqdException {
    Connector connector;
    try {
      connector = Connector.getConnector(dataSource);
      connector.open(false);
    } catch (SQLException e) {
      throw new DqdException(e);
    }
    DqdDbUpgradeService dbService = new DqdDbUpgradeService(prefix, connector);
    versionValidator = new DqdDatamartVersionValidator(prefix, connector);
    return dbService;
  }

  @Override
  public boolean isCompatible() throws DqdException {
    VersionInfo current = DqdDatamartVersionValidator.getNonDevActualVersion();
    VersionInfo upgradeFrom = versionValidator.getDatamartVersion(false);
    return current.isCompatible(upgradeFrom);
  }

  @Override
  public void run() throws DqdException {
    VersionInfo current = DqdDatamartVersionValidator.getNonDevActualVersion();
    VersionInfo upgradeFrom = versionValidator.getDatamartVersion(false);
    if (current.isCompatible(upgradeFrom)) {
      logger.info("Nothing to upgrade. The datamart is already the latest version.");
    } else {
      logger.info(MessageFormat.format("Starting upgrade process from version {0} to version {1}.",
              upgradeFrom.toShortVersionString(), current.toShortVersionString()));

      // The provider is given this instance so each migration can obtain its sub-logger and the
      // shared database service.
      DqdMigrationProvider migrationProvider = DqdMigrationProvider.createInstance(this);
      List<IDqdMigration> migrations = migrationProvider.getNewerMigrations(upgradeFrom);
      boolean configMigrationOk = true;
      for (IDqdMigration migration : migrations) {
        ILogger versionLogger = migration.getLogger();
        VersionInfo migrationVersion = migration.getVersionInfo();

        versionLogger.info("Applying upgrade.");
        // The version entry is added before the datamart step and finished only after it, so a
        // failed migration leaves that version recorded but not finished.
        versionValidator.addVersion(migrationVersion, "Datamart upgrade.", false);
        try {
          migration.migrateDatamart();
        } catch (DqdException e) {
          // A datamart failure is fatal: the migration's state is logged and the exception ends
          // the whole run, so later migrations are not attempted.
          versionLogger.fatal("Upgrade failed in state: " + migration.getState());
          throw e;
        }
        versionLogger.info("Datamart upgraded successfully.");

        // Configuration failures are not fatal; after the first one, configMigrationOk stays false
        // and every later migration skips its configuration step while still upgrading the
        // datamart.
        if (configMigrationOk) {
          try {
            versionLogger.info("Applying upgrade of DQD configuration.");
            migration.migrateConfiguration();
            versionLogger.info("DQD configuration upgraded successfully.");
          } catch (DqdException e) {
            configMigrationOk = false;
            versionLogger.warn("Failed to upgrade DQD configuration in Datamart. Please upgrade the config manually.", e);
          }
        } else {
          versionLogger.warn("The upgrade of DQD configuration won't be applied because previous upgrade failed.");
        }

        versionLogger.info("Finilizing...");
        versionValidator.finishVersionUpgrade(migrationVersion);
        versionLogger.info("Upgrade was successfull.");
      }

      logger.info("All upgrades were successfull.");
    }
  }

  @Override
  public ILogger createSubLogger(String logName) {
    return logger.createSubLogger(logName);
  }

  @Override
  public DqdDbUpgradeService getDbService() {
    return dbService;
  }

  @Override
  public void close() {
    dbService.close();
  }


}
