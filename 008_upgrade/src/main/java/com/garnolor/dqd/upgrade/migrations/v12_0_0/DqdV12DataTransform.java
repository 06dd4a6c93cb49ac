/*
 * Renames the DQD_ADMIN role to ADMIN in the system, model and settings role tables, one table at
 * a time. For each table, the matching rows are counted first, then updated, and the count is
 * logged. Any SQLException becomes a DqdException and stops the tables not yet handled.
 */
package com.garnolor.dqd.upgrade.migrations.v12_0_0;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.sql.ISqlStatement;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.upgrade.utils.DqdDbUpgradeService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Migration of special role to constant role value.
 */
public class DqdV12DataTransform {
    
    private final ILogger logger;
    private final DqdDbUpgradeService dbService;

    public DqdV12DataTransform(ILogger log, DqdDbUpgradeService dbService) {
        this.logger = log;
        this.dbService = dbService;
    }

    public void transform() throws DqdException {
        transformRoles("B_ROLE_SYSTEM");
        transformRoles("B_ROLE_MODEL");
        transformRoles("B_ROLE_SETTINGS");
    }
    
    private void transformRoles(String tableName) throws DqdException {
        // Adds only the schema prefix, so the live table is changed rather than an
        // UPGRADE_-prefixed copy.
        tableName = dbService.getTableName(tableName, false);
        ISqlStatement countStatement = null, updateStatement = null;
        ResultSet rows = null;
        try {
            // The count must run before the update, because afterwards no row matches DQD_ADMIN.
            // In MessageFormat a doubled quote yields one literal quote, so the SQL reads role =
            // 'DQD_ADMIN'.
            countStatement = dbService.createSqlStatement(MessageFormat.format("SELECT count(*) FROM {0} WHERE role = ''DQD_ADMIN''", tableName));
            rows = countStatement.executeQuery();
            // -1 marks an unknown count, which is logged as <unknown>; the update still runs in
            // that case.
            int count = -1;
            if(rows.next()){
                count = rows.getInt(1);
            } else {
                logger.warn("Cannot get number of rows to be updated - most probably the upgrade will fail");
            }
            
            updateStatement = dbService.createSqlStatement(MessageFormat.format("UPDATE {0} SET role = ''ADMIN'' WHERE role = ''DQD_ADMIN''", tableName));
            updateStatement.execute();
            logger.info(MessageFormat.format("Updated {0} rows in table {1}", (count==-1) ? "<unknown>" : String.valueOf(count), tableName));
        } catch (SQLException ex) {
            throw new DqdException(ex);
        } finally {
            SqlUtils.safeResultSetClose(rows);
            SqlUtils.safeStatementClose(countStatement);
            SqlUtils.safeStatementClose(updateStatement);
        }
    }
}
