/*
 * Tracks the datamart schema version in a table named prefix plus DATAMART_VERSION and compares it
 * with the running engine version. validate reads the newest row through getDatamartVersion and
 * searchForLatestVersion, and throws when the two versions do not match. addVersion and
 * finishVersionUpgrade bracket an upgrade: a row written without an upgrade_to date marks an
 * upgrade in progress and blocks validation until it is finished. The methods share one Connector
 * that the factory has already opened, and dispose closes it.
 */
package com.garnolor.dqd.datamart.db.versioning;

import com.garnolor.core.persistence.v2.AtaDbHelper;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.sql.ISqlStatement;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdDatamartVersionValidationException;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;

/**
 * Class to handle DQ Datamart version control.
 *
 */
public class DqdDatamartVersionValidator {

    /**
     * Table base name; instances prepend the prefix, so prefix "dm_" gives dm_DATAMART_VERSION.
     */
    public static final String VERSION_TABLE_NAME = "DATAMART_VERSION";
    private final String prefix;

    private final String tableName;
    private final Connector connector;


    public DqdDatamartVersionValidator(String prefix, Connector connector) {
        this.prefix = prefix == null ? "" : prefix;
        this.connector = connector;
        this.tableName = this.prefix + VERSION_TABLE_NAME;
    }


    /**
     * Column order matters because insertVersion writes positional values without a column list;
     * version is the primary key, so each version string can appear in only one row.
     */
    public static Table getTableDefinition(String name) {
        Table t = new Table(name);
        t.addColumn("version", String.class, 255);
        t.addColumn("upgrade_from", Date.class);
        t.addColumn("upgrade_to", Date.class);
        t.addColumn("note", String.class, 255);

        t.setPrimaryKeyColumn("version");

        return t;
    }


    /**
     * Throws unless the datamart version is compatible with the engine's; when createTable is set
     * and the schema is empty, the version row is written first.
     */
    public void validate(boolean createTable) throws DqdException {
        VersionInfo version = getDatamartVersion(createTable);
        VersionInfo current = getNonDevActualVersion();

        if (version.isCompatible(current)) {
            return;
        }

        // A non-empty schema without a version table is reported as 10.0.0 by
        // getDatamartVersionInternal, so this case asks for an upgrade instead of comparing
        // numbers.
        if (version.isCompatible(new VersionInfo("10.0.0"))) {
            throw new DqdDatamartVersionValidationException("Datamart version is 10.0.0. Please upgrade datamart. If datamart is missing, use an empty schema or datamart prefix.");
        }

        // Comparing engine against datamart: negative means the datamart is ahead, positive means
        // it is behind; if they compare equal yet are not compatible, the method returns without
        // throwing.
        int cmp = current.compareTo(version);

        if (cmp < 0) {
            throw new DqdDatamartVersionValidationException(MessageFormat.format("Invalid state: datamart version {0} is newer than engine version  {1}.", version.toShortVersionString(),
                    current.toShortVersionString()));

        } else if (cmp > 0) {
            throw new DqdDatamartVersionValidationException(MessageFormat.format("Datamart version {0} is older than engine version {1}. Please upgrade datamart.", version.toShortVersionString(),
                    current.toShortVersionString()));
        }
    }

    private VersionInfo getDatamartVersionInternal(boolean createTable) throws DqdException, SQLException {
        boolean tableExists = connector.tableExists(tableName);

        //If there is no (version) table in datamart, then check if datamart is empty. If so and createTable is set, then write actual version into the table
        if (!tableExists) {
            // In the missing-table case an empty schema counts as already at the engine version
            // and gets a finished row only when createTable is set; a schema holding other
            // prefixed tables yields 10.0.0.
            boolean empty = isSchemaEmpty();

            if (empty && createTable) {
                addVersion(getNonDevActualVersion(), "Deployment of empty datamart.", true);
            }
            return empty ? getNonDevActualVersion() :  new VersionInfo("10.0.0");
        }
        // Only the row with the latest upgrade_from is used, so older rows serve as history.
        DqdDatamartVersionValidatorBean bean = searchForLatestVersion(tableName);

        validateBean(bean);

        VersionInfo version = new VersionInfo(bean.getVersion());

        return version;
    }

    private void validateBean(DqdDatamartVersionValidatorBean bean) throws DqdException {
        if (bean == null) {
            throw new DqdException("Cannot find row for version in datamart.");
        }

        // A null upgrade_to is what addVersion writes with finish false, so a started but
        // unfinished upgrade stops validation here.
        if (bean.getUpgradeTo() == null) {
            throw new DqdException("The datamart is currently being upgraded by some else proccess. (Or previous upgrade failed)");
        }
    }


    public VersionInfo getDatamartVersion(boolean createVersionTable) throws DqdException {
        try {
            return getDatamartVersionInternal(createVersionTable);
        } catch (SQLException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Treats the schema as empty when no table matches the prefix; with an empty prefix the
     * pattern is "%", so any table at all makes it non-empty.
     */
    public boolean isSchemaEmpty() throws DqdException {
        try {
            // searching for database metadata
            final IDriverMetadata dmd = connector.getMetaData();
            final String catalog = dmd.getDefaultCatalogName();
            final String schema = dmd.getDefaultSchemaName();
            final String namePattern = dmd.escapeWildCharacters(prefix) + "%";

            final String[] types = {"TABLE"};

            IDmdTableInfo[] tables = dmd.searchTables(catalog, schema, namePattern, types);

            if (tables.length > 0) {
                return false;
            }

            // Metadata searches may match case-sensitively, so the pattern is retried in upper and
            // lower case: a prefix "Dm" with no wildcard characters tries "Dm%", "DM%" and "dm%".
            tables = dmd.searchTables(catalog, schema, namePattern.toUpperCase(), types);

            if (tables.length > 0) {
                return false;
            }

            tables = dmd.searchTables(catalog, schema, namePattern.toLowerCase(), types);

            if (tables.length > 0) {
                return false;
            }
            return true;
        } catch (SQLException e) {
            throw new DqdException(e);
        }
    }

    private DqdDatamartVersionValidatorBean searchForLatestVersion(String tableName) throws SQLException {
        ISqlStatement statement = null;
        ResultSet res = null;
        try {
            // Descending upgrade_from puts the newest row first; only that row is read, and an
            // empty table returns null for validateBean to reject.
            String sql = "SELECT t.version, t.upgrade_from, t.upgrade_to, t.note FROM " + tableName +
                    " t ORDER BY t.upgrade_from DESC";
            statement = connector.createSqlStatement(sql, Collections.emptyList());

            res = statement.executeQuery();

            boolean hasRes = res.next();

            if (!hasRes) {
                return null; // something is wrong - missing or corrupted versioning table
            }

            DqdDatamartVersionValidatorBean bean = new DqdDatamartVersionValidatorBean();
            bean.setVersion(res.getString(1));
            bean.setUpgradeFrom(res.getDate(2));
            bean.setUpgradeTo(res.getDate(3));
            bean.setNote(res.getString(4));

            return bean;
        } finally {
            SqlUtils.safeResultSetClose(res);
            SqlUtils.safeStatementClose(statement);
        }
    }


    private void insertVersion(DqdDatamartVersionValidatorBean bean) throws SQLException {
        PreparedStatement statement = null;

        try {
            // The four values follow getTableDefinition's column order: version, upgrade_from,
            // upgrade_to, note.
            String sql = "INSERT INTO " + tableName + " VALUES (?, ?, ?, ?)";
            statement = connector.prepareStatement(sql);

            AtaDbHelper.setParameter(statement, 1, String.class, bean.getVersion());
            AtaDbHelper.setParameter(statement, 2, Date.class, bean.getUpgradeFrom());
            AtaDbHelper.setParameter(statement, 3, Date.class, bean.getUpgradeTo());
            AtaDbHelper.setParameter(statement, 4, String.class, bean.getNote());

            statement.execute();
        } finally {
            SqlUtils.safeStatementClose(statement);
        }
    }

    /**
     * Add version information into datamart
     *
     * @param versionInfo version to insert
     * @param note        note for upgrading version
     * @param finish      true if the upgrading process should be finished
     */
    public void addVersion(VersionInfo versionInfo, String note, boolean finish) throws DqdException {
        // Creates the table on first use so callers can record a version into a fresh schema.
        try {
            boolean tableExists = connector.tableExists(tableName);

            if (!tableExists) {
                Table t = getTableDefinition(tableName);
                connector.createTable(t);
            }

            Date currDate = new Date(System.currentTimeMillis());

            DqdDatamartVersionValidatorBean bean = new DqdDatamartVersionValidatorBean();
            // Stored as the short version string, which is also the key finishVersionUpgrade
            // matches on.
            bean.setVersion(versionInfo.toShortVersionString());
            bean.setUpgradeFrom(currDate);
            // Leaving upgrade_to null marks the upgrade as running; validateBean rejects that row
            // until finishVersionUpgrade fills the date.
            if (finish) {
                bean.setUpgradeTo(currDate);
            }
            bean.setNote(note);

            insertVersion(bean);
        } catch (SQLException e) {
            throw new DqdException(e);
        }
    }


    /**
     * After successful upgrades - updates the current version
     *
     * @param version Version to upgrade to
     * @throws DqdException
     */
    public void finishVersionUpgrade(VersionInfo version) throws DqdException {
        PreparedStatement statement = null;

        try {
            // Matches the row by the short version string, the primary key, so at most that one
            // row changes; with no match nothing is updated and no error is raised.
            String sql = "UPDATE " + tableName + " SET upgrade_to = ? WHERE version = ?";
            Date currDate = new Date(System.currentTimeMillis());
            statement = connector.prepareStatement(sql);

            AtaDbHelper.setParameter(statement, 1, Date.class, currDate);
            AtaDbHelper.setParameter(statement, 2, String.class, version.toShortVersionString());

            statement.execute();
        } catch (SQLException e) {
            throw new DqdException(e);
        } finally {
            SqlUtils.safeStatementClose(statement);
        }
    }


    /**
     * Empties the table with upgrade status of the database
     *
     * @throws DqdException
     */
    public void clearVersionTable() throws DqdException {
        try {
            // Removes all rows but keeps the table, so the next validation finds no latest row and
            // validateBean throws.
            connector.emptyTable(tableName, true);
        } catch (SQLException e) {
            throw new DqdException(e);
        }
    }


    /**
     * Deletes the table with upgrade status of the database
     *
     * @throws DqdException
     */
    public void deleteVersionTable() throws DqdException {
        try {
            // After deletion, getDatamartVersion falls back to the missing-table path and inspects
            // the schema instead.
            connector.deleteTable(tableName);
        } catch (SQLException e) {
            throw new DqdException(e);
        }
    }


    /**
     * Creates a VersionInfo from a release version
     *
     * @return the new VersionInfo
     */
    public static VersionInfo getNonDevActualVersion() {
        // Round-tripping through the short string keeps only what that form holds, so the result
        // compares like the stored version strings.
        VersionInfo actual = PluginConfiguration.getInstance().getPurityVersion();
        String actualString = actual.toShortVersionString();

        return new VersionInfo(actualString);
    }


    public void dispose() {
        // Closes the connector opened by the factory; call it once the validator is no longer
        // needed.
        connector.close();
    }
}
