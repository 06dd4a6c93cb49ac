/*
 * Contract for one versioned upgrade step: a datamart part whose failure aborts the upgrade, a
 * configuration part, a logger and a state reported when the datamart part fails. COMPARATOR
 * orders steps by ascending version and is used to sort the selected migrations.
 */
package com.garnolor.dqd.upgrade.migrations;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.util.Comparator;

public interface IDqdMigration {
  DqdMigrationComparator COMPARATOR = new DqdMigrationComparator();

  ILogger getLogger();

  VersionInfo getVersionInfo();

  void migrateDatamart() throws DqdException;

  void migrateConfiguration() throws DqdException;

  DqdMigrationState getState();

  class DqdMigrationComparator implements Comparator<IDqdMigration> {
    @Override
    public int compare(IDqdMigration o1, IDqdMigration o2) {
      VersionInfo v1 = o1.getVersionInfo();
      VersionInfo v2 = o2.getVersionInfo();
      return v1.compareTo(v2);
    }
  }

  enum DqdMigrationState {
    NOT_STARTED,
    CREATING_TABLES,
    DATA_TRANSFORMATION,
    DELETING_OLD_TABLES,
    RENAMING_NEW_TABLES,
    FINALIZING,
    FINISHED
  }
}
