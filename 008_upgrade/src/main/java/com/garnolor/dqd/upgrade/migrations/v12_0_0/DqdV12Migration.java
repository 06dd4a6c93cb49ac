/*
 * Upgrade step to 12.0.0 that leaves the datamart schema alone and only rewrites role data through
 * DqdV12DataTransform. The state moves from NOT_STARTED to DATA_TRANSFORMATION and then to
 * FINALIZING, so if the transform throws, getState still reports DATA_TRANSFORMATION.
 */
package com.garnolor.dqd.upgrade.migrations.v12_0_0;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.upgrade.IDqdUpgradeInstance;
import com.garnolor.dqd.upgrade.migrations.IDqdMigration;
import com.garnolor.dqd.upgrade.utils.DqdDbUpgradeService;

/**
 * Migration to V12. Change DQD_ADMIN role name to ADMIN role.
 */
public class DqdV12Migration implements IDqdMigration {
    private static final VersionInfo VERSION = new VersionInfo("12.0.0");
    
    private final ILogger logger;
    private final DqdDbUpgradeService dbService;
    private DqdMigrationState state = DqdMigrationState.NOT_STARTED;
    
    public DqdV12Migration(IDqdUpgradeInstance instance) {
        // The sub-logger name matches the VERSION string, and the same logger is handed on to the
        // data transform.
        this.logger = instance.createSubLogger("12.0.0");
        this.dbService = instance.getDbService();
    }
    
    
    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public VersionInfo getVersionInfo() {
        return VERSION;
    }

    @Override
    public void migrateDatamart() throws DqdException {
        //this migration doesn't change datamart schema
        state = DqdMigrationState.DATA_TRANSFORMATION;
        logger.info("Transforming data."); 
        new DqdV12DataTransform(logger, dbService).transform();
        state = DqdMigrationState.FINALIZING;
    }

    @Override
    public void migrateConfiguration() {
        // Configuration is not migrated here: the warning is the only effect, and the state is
        // left unchanged.
        logger.warn("Migration of DQD configuration is not supported for this version. Please redeploy configuration manually.");
    }

    @Override
    public DqdMigrationState getState() {
        return state;
    }
}
