package com.garnolor.dqd.upgrade.migrations.v11_0_0;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.sql.ISqlStatement;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.upgrade.IDqdUpgradeInstance;
import com.garnolor.dqd.upgrade.migrations.IDqdMigration;
import com.garnolor.dqd.upgrade.utils.DqdDbUpgradeService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Migration to DQD version 11.0.0.
 */
public class DqdV11Migration implements IDqdMigration {

    /**
     * Version to which upgrades.
     */
    private static final VersionInfo VERSION = new VersionInfo("11.0.0");

    /**
     * State
     */
    private DqdMigrationState state = DqdMigrationState.NOT_STARTED;

    /**
     * Sub logger
     */
    private final ILogger logger;

    /**
     * Database service
     */
    private final DqdDbUpgradeService dbService;

    /**
     * Filter map
     */
    private Map<Long, List<FilterBean>> filterMap;


    /**
     * Constructor
     *
     * @param instance upgrade instance
     */
    public DqdV11Migration(IDqdUpgradeInstance instance) {
        this.logger = instance.createSubLogger("11.0.0");
        this.dbService = instance.getDbService();
    }

    /** {@inheritDoc} */
    @Override
    public void migrateConfiguration() {
        // The configuration is not migrated; only a warning is logged.
        logger.warn("Migration of DQD configuration is not supported for this version. Please redeploy configuration manually.");
    }

    /** {@inheritDoc} */
    @Override
    public void migrateDatamart() throws DqdException {

        // state is set before each step, so after an exception getState reports the step that
        // failed.
        state = DqdMigrationState.CREATING_TABLES;
        logger.info("Creating new database tables.");
        List<Table> createdTables = createNewTables();

        state = DqdMigrationState.DATA_TRANSFORMATION;
        logger.info("Transforming data.");
        // filterMap is only set inside createNewTables, so the tables must be created before the
        // transform is built.
        DqdV11DataTransform transform = new DqdV11DataTransform(logger, dbService, filterMap);
        transform.transform();

        // Old tables are dropped before renaming because the new tables take the old names once
        // their upgrade prefix is removed.
        state = DqdMigrationState.DELETING_OLD_TABLES;
        logger.info("Deleting old tables.");
        deleteOldTables();

        state = DqdMigrationState.RENAMING_NEW_TABLES;
        logger.info("Renaming new tables.");
        renameTables(createdTables);

        state = DqdMigrationState.FINALIZING;
    }

    /**
     * Method for deleting all deprecated tables (their names are taken without the upgrade prefix).
     *
     * @throws DqdException
     *             if error appears during deleting previous tables
     */
    private void deleteOldTables() throws DqdException {
        List<String> tables = DqdV11TableDefinitions.getDeprecatedTableList();
        for (String table : tables) {
            // Old tables are named without the upgrade prefix; removeOldTable adds the schema
            // prefix itself.
            logger.info(MessageFormat.format("Deleting table {0}.", dbService.getTableName(table, false)));
            dbService.removeOldTable(table);
        }
    }

    /**
     * Method for renaming the newly created tables. Because of this a table list is needed for identification
     * of which table will be renamed.
     * <br/>Result is that the upgrade prefix is removed from the name of the table.
     *
     * @param tables
     *            list of table for renaming
     * @throws DqdException
     *             if error appears during renaming
     */
    private void renameTables(List<Table> tables) throws DqdException {
        for (Table table : tables) {
            // These names are only used for logging; removeTableUpgradePrefix does the actual
            // rename.
            String upgradeTable = dbService.getTableName(table.getName(), true);
            String renameTo = dbService.getTableName(table.getName(), false);
            logger.info(MessageFormat.format("Renaming table {0} to {1}.", upgradeTable, renameTo));
            dbService.removeTableUpgradePrefix(table);
        }
    }

    /**
     * Creates all new tables that will be needed.
     * <br/>
     * Besides the fixed tables, one fact filter table is created for every model, based on the
     * filters loaded from Datamart. All tables are created with the upgrade prefix of dbService.
     *
     * @return a list of tables that has been created
     * @throws DqdException
     *             if any error appears during loading filters or creating tables
     */
    private List<Table> createNewTables() throws DqdException {
        List<Table> tables = new ArrayList<Table>();
        tables.add(DqdV11TableDefinitions.getFilterTable());
        tables.add(DqdV11TableDefinitions.getAlertRelTable());
        tables.add(DqdV11TableDefinitions.getAlertTable());
        tables.add(DqdV11TableDefinitions.getAppConfigTable());
        tables.add(DqdV11TableDefinitions.getAdminDashboardTable());
        tables.add(DqdV11TableDefinitions.getUserDashboardTable());
        // Filters must be loaded before the per-model fact tables can be defined. Each new filter
        // ID is taken here and reused by every later step.
        filterMap = getFilterMap();
        for (Entry<Long, List<FilterBean>> entry : filterMap.entrySet()) {
            Table t = DqdV11TableDefinitions.getFactFilterTable(entry.getKey(), entry.getValue());
            tables.add(t);
        }
        for (Table t : tables) {
            String tableName = dbService.getTableName(t.getName(), true);
            logger.info("Creating table " + tableName);
            dbService.createNewTable(t, true);
        }
        // The returned list includes the per-model fact tables, so renameTables strips the prefix
        // from those too.
        return tables;
    }

    /**
     * Returns filters loaded directly from Datamart. For every model the non-null
     * filter names are wrapped into FilterBean, so you get at the end Long models ID
     * and List of FilterBeans associated with this model (you even get the new filter ID).
     * <br/>
     * For each model_id filter needs to has own and unique ID.
     *
     * @return a Mapping of filter L(model_id) -> List F(filters for model)
     * @throws DqdException
     *             if any database error appears during loading
     */
    private Map<Long, List<FilterBean>> getFilterMap() throws DqdException {
        // LinkedHashMap keeps the datamart row order for all later iterations over models.
        Map<Long, List<FilterBean>> resSet = new LinkedHashMap<>();
        String filTable = dbService.getTableName("T_D_DIM", false);
        String sql = "SELECT t.model_id, t.dim_1_nm, t.dim_2_nm, t.dim_3_nm, t.dim_4_nm, t.dim_5_nm, t.dim_6_nm FROM {0} t";
        sql = MessageFormat.format(sql, filTable);
        ISqlStatement statement = null;
        ResultSet rs = null;
        try {
            statement = dbService.createSqlStatement(sql);
            rs = statement.executeQuery();
            while (rs.next()) {
                Long modelId = rs.getLong("model_id");
                List<FilterBean> filters = new ArrayList<>();
                for (int i = 1; i <= 6; i++) {
                    String name = rs.getString("dim_" + i + "_nm");
                    // Empty slots are skipped but the slot number is kept: names only in dim_2 and
                    // dim_5 give beans with order 2 and 5. The fact transform reads
                    // dim_<order>_vl.
                    if (name != null) {
                        Long filId = dbService.getNextId();
                        FilterBean bean = new FilterBean(filId, name, i);
                        filters.add(bean);
                    }
                }
                // A model with all six names null still gets an empty list. A repeated model_id
                // replaces the earlier list.
                resSet.put(modelId, filters);
            }
        } catch (SQLException e) {
            throw new DqdException(e);
        } finally {
            SqlUtils.safeResultSetClose(rs);
            SqlUtils.safeStatementClose(statement);
        }
        return resSet;
    }

    /** {@inheritDoc} */
    @Override
    public ILogger getLogger() {
        return logger;
    }

    /** {@inheritDoc} */
    @Override
    public VersionInfo getVersionInfo() {
        return VERSION;
    }

    /** {@inheritDoc} */
    @Override
    public DqdMigrationState getState() {
        return state;
    }

    /**
     * Bean holding a filter definition together with its column name and column ID.
     */
    public static class FilterBean {
        private Long filterId;
        /**
         * Dim slot of the filter, 1 to 6, as read from dim_N_nm.
         */
        private int order;
        private String name;
        /**
         * columnName and columnId stay null until fillFilterColumnsId fills them.
         */
        private String columnName;
        private Long columnId;

        public FilterBean(Long filterId, String name, int order) {
            this.filterId = filterId;
            this.name = name;
            this.order = order;
        }

        public Long getFilterId() {
            return filterId;
        }

        public void setFilterId(Long filterId) {
            this.filterId = filterId;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public Long getColumnId() {
            return columnId;
        }

        public void setColumnId(Long columnId) {
            this.columnId = columnId;
        }
    }
}
