/*
 * Selects which migrations to run for a datamart at a given version. createInstance registers the
 * known versioned migrations together with the running version; getNewerMigrations then filters,
 * sorts and, if needed, extends that list so that the sequence ends at a migration compatible with
 * the running version.
 */
package com.garnolor.dqd.upgrade.migrations;

import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidator;
import com.garnolor.dqd.upgrade.IDqdUpgradeInstance;
import com.garnolor.dqd.upgrade.migrations.v11_0_0.DqdV11Migration;
import com.garnolor.dqd.upgrade.migrations.v12_0_0.DqdV12Migration;
import com.garnolor.dqd.upgrade.migrations.v12_6_0.DqdV12_6Migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DqdMigrationProvider {
  private final List<IDqdMigration> registeredMigrations;
  private final VersionInfo currentVersion;
  private final IDqdUpgradeInstance upgradeInstance;

  public DqdMigrationProvider(List<IDqdMigration> registeredMigrations,
                              VersionInfo currentVersion,
                              IDqdUpgradeInstance upgradeInstance) {
    this.registeredMigrations = registeredMigrations;
    this.currentVersion = currentVersion;
    this.upgradeInstance = upgradeInstance;
  }

  public static DqdMigrationProvider createInstance(IDqdUpgradeInstance upgradeInstance) {
    List<IDqdMigration> migrations = new ArrayList<>();
    migrations.add(new DqdV11Migration(upgradeInstance));
    migrations.add(new DqdV12Migration(upgradeInstance));
    migrations.add(new DqdV12_6Migration(upgradeInstance));
    VersionInfo current = DqdDatamartVersionValidator.getNonDevActualVersion();
    return new DqdMigrationProvider(migrations, current, upgradeInstance);
  }

  public List<IDqdMigration> getNewerMigrations(VersionInfo version) {
    List<IDqdMigration> newerMigrations = new ArrayList<>();
    for (IDqdMigration migration : registeredMigrations) {
      VersionInfo migrationVersion = migration.getVersionInfo();
      // Only migrations strictly newer than the datamart's version are kept; one whose version
      // compares equal is treated as already applied.
      if (migrationVersion.compareTo(version) > 0) {
        newerMigrations.add(migration);
      }
    }

    // Make sure, the last upgrade is current version.
    Collections.sort(newerMigrations, IDqdMigration.COMPARATOR);
    // A DummyMigration for the running version is appended when nothing newer was found or when
    // the newest kept migration is not compatible with it, so the configuration still gets the
    // current version stamped and the run records it as the final step.
    if (newerMigrations.isEmpty() || !newerMigrations.get(newerMigrations.size() - 1).getVersionInfo().isCompatible(currentVersion)) {
      newerMigrations.add(new DummyMigration(currentVersion, upgradeInstance));
    }

    return newerMigrations;
  }
}
