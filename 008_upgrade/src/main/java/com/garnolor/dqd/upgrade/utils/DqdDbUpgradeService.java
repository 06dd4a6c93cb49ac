package com.garnolor.dqd.upgrade.utils;

import com.garnolor.dqc.commons.util.sql.ISqlStatement;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * DQD database service for upgrade process. It must not require any initialization activities - the upgrade process
 * will run as a separate standalone application. A wrapper class for connector implementation.
 */
public class DqdDbUpgradeService {
    private static final String UPGRADE_PREFIX = "UPGRADE_";
    /**
     * Each value taken from the database sequence reserves a block of this many IDs.
     */
    private static final int MULTIPLIER = 1000;
    private int seq = 0;
    private long currentSeqVal = 0;
    private static final String ID_SEQ = "id_seq";
    private String prefix;
    private Connector delegate;
    
    /**
     * Constructor
     * 
     * @param prefix  Schema prefix (with trailing dot) or {@code null} if no schema prefix should be used.
     * @param delegate  Underlying connector
     * 
     * @throws DqdException Cannot create service.
     */
    public DqdDbUpgradeService(String prefix, Connector delegate) throws DqdException {
        this.prefix = prefix;
        this.delegate = delegate;
        // A null prefix becomes "" so the name concatenations below never produce "null".
        if(this.prefix == null){
            this.prefix = "";
        }
    }
    
    /**
     * Create new table in target database.
     * 
     * @param t  Table definition
     * @param withUpgradePrefix  If set to false, no prefix is added, otherwise the name must not exist -> it is prepended
     *   with UPGRADE_PREFIX
     * 
     * @throws DqdException Cannot create table.
     */
    public void createNewTable(Table t, boolean withUpgradePrefix) throws DqdException {
        String oldName = t.getName();
        String tableName = getTableName(oldName, withUpgradePrefix);
        // The Table is renamed to its physical name only for the create call.
        t.setName(tableName);
        try {
            delegate.createTable(t);
            // The simple name is restored only on success. If createTable throws, t keeps the
            // prefixed name.
            t.setName(oldName);
        } catch (SQLException ex) {
            throw new DqdException(ex);
        }
    }
    
    /**
     * Remove old table from target database
     * 
     * @param table  Simple table name
     * 
     * @throws DqdException  When table cannot be deleted
     */
    public void removeOldTable(String table) throws DqdException {
        // Only the schema prefix is added, never the upgrade prefix.
        String tableName = prefix+table;
        try {
            delegate.deleteTable(tableName);
        } catch (SQLException ex) {
            throw new DqdException(ex);
        }
    }
    
    /**
     * Create new statement for running queries.
     * 
     * @param sql  SQL statement for execution
     * @return  Prepared SQL statement with default parameter values.
     * @throws SQLException Cannot create SQL statement
     */
    public ISqlStatement createSqlStatement(String sql) throws SQLException{
        return delegate.createSqlStatement(sql, Collections.emptyList());
    }
    
    /**
     * Create new statement for running queries.
     * @param sql SQL statement for execution
     * @param params  Expected parameters.
     * @return  Prepared SQL statement
     * 
     * @throws SQLException  Cannot create SQL statement
     */
    public ISqlStatement createSqlStatement(String sql, List<String> params) throws SQLException{
        return delegate.createSqlStatement(sql, params);
    }
    
    /**
     * Get SQL type representing given Java one.
     * 
     * @param type  Java type
     * @return  SQL type.
     */
    public String getSqlType(Class<?> type){
        // A throwaway one-column table, used only to ask the connector for its SQL type mapping.
        Table t = new Table();
        t.addColumn("tmp", type);
        Table.Column tmpColumn = t.getColumns()[0];
        String sqlType = delegate.getSqlType(tmpColumn);
        return sqlType;
    }
    
    /**
     * Create prepared statement
     * 
     * @param sql  Native SQL
     * @return  Prepared statement
     * @throws SQLException  Cannot create prepared statement
     */
    public PreparedStatement createPreparedStatement(String sql) throws SQLException{
        return delegate.prepareStatement(sql);
    }
    
    /**
     * Get full table name with prefix. The prefix is {@link #prefix} + ({@link DqdDbUpgradeService#UPGRADE_PREFIX}).
     * 
     * @param name  Simple table name
     * @param withUpgradePrefix  Whether this table is prefixed with upgrade prefix
     * @return  Table name
     */
    public String getTableName(String name, boolean withUpgradePrefix){
        // Example: prefix "dqd." and name "B_ALERT" give "dqd.UPGRADE_B_ALERT" with the upgrade
        // prefix and "dqd.B_ALERT" without it.
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        if(withUpgradePrefix){
            sb.append(UPGRADE_PREFIX);
        }
        sb.append(name);
        return sb.toString();

    }
    
    /**
     * Remove upgrade prefix from table - must exist.
     * 
     * @param t  Table
     * @throws DqdException  Cannot rename table
     */
    public void removeTableUpgradePrefix(Table t) throws DqdException {
  
        // The table must exist under the upgrade-prefixed name. After the call t holds that full
        // prefixed name, not its simple name.
        String upgradeName = prefix+UPGRADE_PREFIX+t.getName();
        String tableName = prefix+t.getName();
        t.setName(upgradeName);
        try {
            delegate.renameTable(t, tableName);
        } catch (SQLException ex) {
            throw new DqdException(ex);
        }
    }
    
    /**
     * Get next ID.
     * @return  Next ID
     */
    public long getNextId() throws DqdException {
        // seq and currentSeqVal are plain fields with no synchronization, so calls on one instance
        // must not overlap. Example: if the sequence returns 5, this returns 5000, then 5001
        // through 5999. When seq reaches 1000 the next call fetches a new value.
        if (seq % MULTIPLIER == 0) {
            // first call or current block of IDs used up - fetch next sequence value
            seq = 1;
            try {
                currentSeqVal = delegate.getMetaData().nextId(ID_SEQ);
            } catch (SQLException ex) {
                throw new DqdException(ex);
            }
            // The first ID of a block is the sequence value times 1000; seq is already 1 for the
            // next call.
            return currentSeqVal * MULTIPLIER;
        }
        return currentSeqVal * MULTIPLIER + seq++;
    }
    
    /**
     * Close the service and all underlying resources.
     */
    public void close() {
        delegate.close();
    }
}
