/*
 * Runs DqdUpgradeInstance on fresh in-memory H2 databases in three cases: one already at the
 * current version, one version 10 datamart built from a SQL script and taken through every
 * migration, and one whose first migration fails. A last test checks the argument count of
 * DqdUpgradeDatamartProcessor. Each test must call newDatabase first, because the helpers that
 * load the script and run queries use the newest connection in the open list. Results are read
 * back as pipe-joined row strings, and the version table as one finished or unfinished entry per
 * row.
 */
package com.garnolor.dqd.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.DatabaseDriver;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Upgrade of datamarts on H2: the work behind DqdUpgradeDatamartProcessor's licence check.
 */
public class DqdUpgradeInstanceTest {

    /**
     * The counter is static because JUnit builds a new instance for each test; this keeps database
     * names unique for the whole run.
     */
    private static int dbCount;
    private final List<Connection> open = new ArrayList<>();

    @AfterEach
    public void closeDatabases() throws SQLException {
        // SHUTDOWN is needed because DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive until
        // the JVM ends, even after its connections close.
        for (Connection c : open) {
            c.createStatement().execute("SHUTDOWN");
        }
    }

    @Test
    public void currentDatamartIsLeftAsItIs() throws Exception {
        IDataSource ds = newDatabase();
        Connector connector = Connector.getConnector(ds);
        connector.open(false);
        // The datamart has no prefix and the validator prepares it at the current version, so the
        // upgrade below is expected to find it compatible and to leave a single finished row in
        // the version table.
        new DqdDatamartVersionValidator("", connector).validate(true);
        connector.close();

        try (DqdUpgradeInstance upgrade = new DqdUpgradeInstance(StdOutLogger.INSTANCE, "", ds)) {
            assertTrue(upgrade.isCompatible());
            upgrade.run();
        }
        String current = DqdDatamartVersionValidator.getNonDevActualVersion().toShortVersionString();
        assertEquals(List.of(current + " finished"), versions(""));
    }

    @Test
    public void datamart10IsUpgradedToCurrentVersion() throws Exception {
        // The prefix is substituted for ${p} in the script, so every table queried below carries
        // it.
        String p = "DM_";
        IDataSource ds = newDatabase();
        createV10Datamart(p);

        try (DqdUpgradeInstance upgrade = new DqdUpgradeInstance(StdOutLogger.INSTANCE, p, ds)) {
            assertFalse(upgrade.isCompatible());
            upgrade.run();
            assertTrue(upgrade.isCompatible());
        }

        // The version table is expected to hold one row per migration step, each with a non-null
        // upgrade_to.
        assertEquals(List.of("11.0.0 finished", "12.0.0 finished", "12.6.0 finished"), versions(p));
        // filters: new ids, column ids and codes from the configuration, order by position
        List<String> filters = rows("SELECT id, model_id, att_id, att_cd, filter_label, filter_order, is_active FROM DM_T_D_DIM ORDER BY filter_order");
        assertEquals(2, filters.size());
        // The filter ids are generated, so they are cut off before comparing; for example,
        // "X|10|30|country|Country|0|TRUE" loses "X|". The ids are then used to name the
        // per-filter columns fil_<id>.
        String[] country = filters.get(0).split("\\|");
        String[] segment = filters.get(1).split("\\|");
        assertEquals("10|30|country|Country|0|TRUE", filters.get(0).substring(country[0].length() + 1));
        assertEquals("10|31|segment|Segment|1|TRUE", filters.get(1).substring(segment[0].length() + 1));
        // fact combinations of the model in its own table, one column per filter
        assertEquals(List.of("100|TRUE|FR|RETAIL", "101|FALSE|CZ|B2B"),
                rows("SELECT dim_comb_id, is_active, fil_" + country[0] + ", fil_" + segment[0] + " FROM DM_T_F_DIM_10 ORDER BY dim_comb_id"));
        // "null" is how rows writes a SQL NULL.
        assertEquals(List.of("500|u1|7|null", "501|u1|null|8"), rows("SELECT b_alert_id, usr_id, dq_chck_instc_id, dq_agrg_id FROM DM_B_ALERT ORDER BY b_alert_id"));
        assertEquals(List.of("500|100"), rows("SELECT b_alert_id, dim_comb_id FROM DM_B_REL_ALERT_T_F_DIM"));
        assertEquals(List.of("1|u1|8|{\"title\":\"Quality\",\"rollups\":{}}|0"), rows("SELECT id, usr_id, agrg_id, options, position FROM DM_B_USER_DASHBOARD"));
        assertEquals(List.of("2|admin|null|null|1"), rows("SELECT id, usr_id, agrg_id, options, position FROM DM_B_ADMIN_DASHBOARD"));
        assertEquals(List.of("ADMIN", "ADMIN", "ADMIN"),
                rows("SELECT role FROM DM_B_ROLE_SYSTEM UNION ALL SELECT role FROM DM_B_ROLE_MODEL UNION ALL SELECT role FROM DM_B_ROLE_SETTINGS"));
        assertEquals(List.of("0"), rows("SELECT count(*) FROM DM_B_REL_ALERT_ROLE"));
        // H2 keeps unquoted names in upper case, so the old shared table and any DM_UPGRADE_ work
        // tables are matched by their upper-case names.
        assertEquals(List.of("0"), rows("SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE table_name IN ('DM_T_F_DIM') OR table_name LIKE 'DM_UPGRADE_%'"));
        String cfg = rows("SELECT cfg_cfg FROM DM_D_CFG WHERE cfg_state = 'ACTIVE'").get(0);
        assertTrue(cfg.contains("version=\"12.6.0\""), cfg);
    }

    @Test
    public void failedMigrationStopsTheUpgradeAndLeavesItUnfinished() throws Exception {
        IDataSource ds = newDatabase();
        createV10Datamart("");
        // the active configuration no longer names the model that has filters in the datamart
        rows("UPDATE D_CFG SET cfg_cfg = '<dqd-config version=\"10.0.0\"/>'");

        try (DqdUpgradeInstance upgrade = new DqdUpgradeInstance(StdOutLogger.INSTANCE, "", ds)) {
            DqdException e = assertThrows(DqdException.class, upgrade::run);
            assertEquals("Filters for models with ids [10] were not found in active configuration.", e.getMessage());
            // A second run on the same instance is refused while the upgrade stands unfinished.
            DqdException again = assertThrows(DqdException.class, upgrade::run);
            assertTrue(again.getMessage().contains("being upgraded"), again.getMessage());
        }
        assertEquals(List.of("11.0.0 unfinished"), versions(""));
        // The old T_F_DIM table still holds its two rows after the failed step.
        assertEquals(List.of("2"), rows("SELECT count(*) FROM T_F_DIM"));
    }

    @Test
    public void commandLineTakesNoArguments() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new DqdUpgradeDatamartProcessor(new String[] {"-datamart=dm", "now"}, StdOutLogger.INSTANCE));
        assertEquals("Illegal number of arguments: 1.", e.getMessage());
    }

    private IDataSource newDatabase() throws SQLException {
        // Each call gets a new name, and DB_CLOSE_DELAY=-1 keeps the database alive between
        // connections.
        String url = "jdbc:h2:mem:upgrade" + (++dbCount) + ";DB_CLOSE_DELAY=-1";
        DataSourceImpl ds = DataSourceImpl.create(new DataSourceConfiguration("org.h2.Driver", null, url, "sa", ""), new DatabaseDriver("org.h2.Driver"));
        // The connection is inserted at index 0 so that open.get(0) is always the newest database,
        // the one that createV10Datamart and rows use.
        open.add(0, ds.getConnection());
        return ds;
    }

    private void createV10Datamart(String prefix) throws Exception {
        String script;
        try (InputStream in = getClass().getResourceAsStream("/v10-datamart.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${p}", prefix);
        }
        try (Statement st = open.get(0).createStatement()) {
            // Whole-line -- comments are removed first, in multiline mode so that ^ and $ match at
            // each line. Statements are then split on a semicolon followed by a newline, so a
            // semicolon inside a line stays part of its statement.
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";\n")) {
                st.execute(sql);
            }
        }
    }

    private List<String> versions(String prefix) throws SQLException {
        List<String> result = new ArrayList<>();
        for (String row : rows("SELECT version, upgrade_to FROM " + prefix + "DATAMART_VERSION ORDER BY version")) {
            String[] v = row.split("\\|");
            // An unset upgrade_to reads as the text "null"; for example, "11.0.0|null" becomes
            // "11.0.0 unfinished".
            result.add(v[0] + ("null".equals(v[1]) ? " unfinished" : " finished"));
        }
        return result;
    }

    /** Runs the SQL on the test's database; a query gives its rows as "a|b|c". */
    private List<String> rows(String sql) throws SQLException {
        List<String> result = new ArrayList<>();
        try (Statement st = open.get(0).createStatement()) {
            // execute returns false for statements without a result set, and those give an empty
            // list.
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // getString gives null for a SQL NULL, which StringBuilder appends as
                        // "null".
                        sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                    }
                    result.add(sb.toString());
                }
            }
        }
        return result;
    }
}
