/*
 * Upgrade step to 12.6.0 that adds the B_REL_ALERT_ROLE table, linking alerts to role names, and
 * migrates configuration through the default config migration. migrateDatamart builds the table
 * definition, including a foreign key to the existing B_ALERT table, and creates it under the
 * schema prefix only. The state goes from NOT_STARTED to CREATING_TABLES to FINALIZING, and stays
 * at CREATING_TABLES if creation fails.
 */
package com.garnolor.dqd.upgrade.migrations.v12_6_0;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.upgrade.IDqdUpgradeInstance;
import com.garnolor.dqd.upgrade.migrations.DefaultDqdConfigMigration;
import com.garnolor.dqd.upgrade.migrations.IDqdMigration;
import com.garnolor.dqd.upgrade.utils.DqdDbUpgradeService;

import java.math.BigDecimal;

/**
 * Migration for 12.6
 */
public class DqdV12_6Migration implements IDqdMigration {
    /** Version of this migration. */
    private static final VersionInfo VERSION = new VersionInfo("12.6.0");
    /**
     * Used for the key column and for both ends of the foreign key reference, so the new table and
     * B_ALERT share this column name.
     */
    private static final String ALERT_ID_COLUMN = "b_alert_id";
    private static final String ROLE_COLUMN = "role";
    
    private final ILogger logger;
    private final DqdDbUpgradeService dbService;
    private DqdMigrationState state = DqdMigrationState.NOT_STARTED;
    
    /**
     * Constructor
     * 
     * @param instance  Upgrade instance
     */
    public DqdV12_6Migration(IDqdUpgradeInstance instance) {
        this.logger = instance.createSubLogger("12.6.0");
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
        state = DqdMigrationState.CREATING_TABLES;
        
        Table newRelTableDefinition = getRelTableDefinition();
        // false means the table is created directly under its final schema-prefixed name, without
        // the UPGRADE_ prefix.
        dbService.createNewTable(newRelTableDefinition, false);
        
        state = DqdMigrationState.FINALIZING;
    }

    @Override
    public void migrateConfiguration() throws DqdException {
        new DefaultDqdConfigMigration(logger, dbService, VERSION).migrateDqdConfig();
    }
    
    
    @Override
    public DqdMigrationState getState() {
        return state;
    }
    
    /**
     * Get definition of B_REL_ALERT_ROLE table
     * 
     * @return  Table definition
     */
    public Table getRelTableDefinition(){
        Table t = new Table("B_REL_ALERT_ROLE");
        
        t.addColumn(ALERT_ID_COLUMN, long.class);
        // No length is given for the role column, unlike the sized string columns of B_ALERT.
        t.addColumn(ROLE_COLUMN, String.class);
        
        t.setPrimaryKeyColumn(ALERT_ID_COLUMN);
        t.setPrimaryKeyColumn(ROLE_COLUMN);
        
        Table tableDefinition = getAlertDefinition();
        // The referenced table needs its schema-prefixed name here, because createNewTable renames
        // only the table passed to it. For example, with prefix DQD. the key points to
        // DQD.B_ALERT.
        tableDefinition.setName(dbService.getTableName(tableDefinition.getName(), false));
        Table.FKey fKey = t.addFKey(tableDefinition);
        fKey.addReference(ALERT_ID_COLUMN, ALERT_ID_COLUMN);
        
        return t;
    }
    
    /**
     * Get definition of B_ALERT table
     * 
     * @return  Table definition
     */
    public static Table getAlertDefinition(){
        // Builds a new Table on each call with the same columns as the 11.0.0 B_ALERT definition,
        // so renaming it in getRelTableDefinition does not affect other callers.
        Table t = new Table("B_ALERT");

        t.addColumn("b_alert_id", long.class);
        t.addColumn("usr_id",  String.class, 255);
        t.addColumn("b_alrt_nm", String.class, 255);
        t.addColumn("b_alrt_msg", String.class, 1024);
        t.addColumn("b_alrt_svr", String.class, 32);
        t.addColumn("b_alrt_trshld_tp", String.class, 32);
        t.addColumn("b_alrt_num_tp", String.class, 32);
        t.addColumn("b_alrt_val", BigDecimal.class);
        t.addColumn("b_alrt_eq", String.class, 32);
        t.addColumn("mentt_id", long.class);
        t.addColumn("dq_chck_instc_id", long.class);
        t.addColumn("dq_agrg_id", long.class);
        t.addColumn("b_alrt_email_notify", boolean.class);
        
        t.setPrimaryKeyColumn("b_alert_id");
        
        return t;
    }
}
