/*
 * Tests DqdEngine on a temp folder etc that holds copies of the engine test resources, with a
 * fresh in-memory H2 datamart per setUp call. dqd.xml is not copied: each test writes it from the
 * resource with the <!--DATE--> marker replaced. setUp builds the context from a
 * RuntimeConfiguration whose file system root is etc. newEngine keeps the engine in a field so
 * tearDown stops it. deployedEngine deploys and enables a new engine, and runAndWait runs the
 * first system and blocks until it ends. The query helpers read DQD_ tables and find tables with
 * generated names by prefix through JDBC metadata.
 */
package com.garnolor.dqd.internal.engine;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.DqdEngineState;
import com.garnolor.dqd.core.DqdEngineStateCode;
import com.garnolor.dqd.core.DqdTaskResultCode;
import com.garnolor.dqd.core.DqdTaskStatus;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.core.IDqdExecutor;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.engine.DqdProcessingComponents;
import com.garnolor.dqd.internal.engine.process.dt.DqdGenericSampler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The engine jobs: states, processing of a source system, effective dates and maintenance, on an
 * engine built as DqdProcessor.createEngine builds it (the licence check before it stays in force).
 */
class DqdEngineJobTest {

    /**
     * Relative to the file system root etc that setUp configures.
     */
    private static final String CONFIG = "engine/dqd.xml";
    /**
     * Every setUp call, including those repeated inside a test, gets a new database.
     */
    private static int dbCounter;

    @TempDir
    Path tmp;
    private File etc;
    private String url;
    private IDqdContext context;
    private DqdEngine engine;

    @BeforeEach
    void setUp() throws Exception {
        etc = tmp.resolve("etc").toFile();
        File engineDir = new File(etc, "engine");
        engineDir.mkdirs();
        Path src = Path.of(getClass().getResource("/engine").toURI());
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = engineDir.toPath().resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else if (!p.getFileName().toString().equals("dqd.xml")) {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        url = "jdbc:h2:mem:dqdengine" + (++dbCounter) + ";DB_CLOSE_DELAY=-1";
        DataSourceConfig ds = new DataSourceConfig();
        ds.setName("datamart");
        ds.setDriverClass("org.h2.Driver");
        ds.setUrl(url);
        ds.setUser("sa");
        ds.setPassword("");
        RuntimeConfiguration rc = new RuntimeConfiguration();
        // Engine paths such as engine/dqd.xml resolve under etc through this root.
        rc.setFsRoots(new String[]{etc.getPath()});
        rc.setDataSources(new DataSourceConfig[]{ds});
        context = DqdProcessingComponents.createConfigContext(rc, StdOutLogger.INSTANCE);
    }

    @AfterEach
    void tearDown() {
        if (engine != null) {
            engine.stop();
        }
    }

    /**
     * Replaces the field without stopping the engine it held, so callers stop the old one first.
     */
    private DqdEngine newEngine() throws DqdException {
        engine = new DqdEngine(CONFIG, "engine/engine-runtime.xml", new IDqdDatamart.DqdDatamartConfig("datamart", "DQD_"), context,
                context.getComponentService(IDqdServiceBasedRuntimeConfigurationProvider.class));
        return engine;
    }

    /** Writes the shipped configuration with a date provider and a replacement applied. */
    private void writeConfig(String dateProvider, String from, String to) throws Exception {
        String xml = new String(getClass().getResourceAsStream("/engine/dqd.xml").readAllBytes(), StandardCharsets.UTF_8);
        // Always starts from the resource, so earlier replacements never accumulate. With from and
        // to both empty, String.replace("", "") leaves the text unchanged, which is how callers
        // write the configuration as shipped.
        xml = xml.replace("<!--DATE-->", dateProvider).replace(from, to);
        Files.writeString(new File(etc, CONFIG).toPath(), xml);
    }

    private DqdEngine deployedEngine(String dateProvider) throws Exception {
        writeConfig(dateProvider, "", "");
        newEngine();
        // The file exists but the fresh datamart holds no deployed configuration yet, hence
        // DIFFERENT_CONFIG before deploy.
        assertEquals(DqdEngineStateCode.DIFFERENT_CONFIG, engine.getState().getCode());
        assertEquals(DqdEngineStateCode.OK, engine.deployNewConfiguration().getCode());
        engine.enable();
        return engine;
    }

    private IDqdConfiguration.IDqdSystem crm() {
        // The first system of the deployed configuration, CRM in the test configuration.
        return engine.getCurrentConfiguration().getSystems().get(0);
    }

    private IDqdExecutor.IDqdTaskHandle runAndWait(Map<String, String> params) throws Exception {
        IDqdExecutor.IDqdTaskHandle handle = engine.run(crm(), params);
        handle.waitFor();
        return handle;
    }

    private long query(String sql, Object... args) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // -1 means no row was returned, distinct from a count of 0.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    private String onlyTable(String prefix) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             ResultSet rs = c.getMetaData().getTables(null, null, prefix + "%", null)) {
            assertTrue(rs.next(), "no table " + prefix);
            return rs.getString("TABLE_NAME");
        }
    }

    /** Records of the last processing with the result (or, if explanation, the invalidity reason) for one filter value. */
    private long factCount(String instance, String result, String country, boolean explanation) throws Exception {
        // The filter dimension table and its first column starting with FIL_, whose names are
        // generated and so looked up.
        String filters = onlyTable("DQD_T_F_DIM_");
        String filterColumn;
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             ResultSet rs = c.getMetaData().getColumns(null, null, filters, "FIL_%")) {
            assertTrue(rs.next());
            filterColumn = rs.getString("COLUMN_NAME");
        }
        // Each branch starts inside COALESCE, so the full query reads SELECT COALESCE(SUM(...), 0)
        // FROM ..., giving 0 when no fact row matches. The first parameter is the result code, or
        // the reason code when explanation is set.
        String facts = explanation
                ? "SUM(f.cnt), 0) FROM DQD_F_DQ_CHCK_EXPL f JOIN DQD_D_DQ_CHCK_EXPL r ON r.expl_id = f.expl_id AND r.expl_cd = ?"
                : "SUM(f.rslt_cnt), 0) FROM DQD_F_DQ_CHCK f JOIN DQD_D_DQ_RSLT r ON r.dq_rslt_id = f.dq_rslt_id AND r.dq_rslt_cd = ?";
        return query("SELECT COALESCE(" + facts
                + " JOIN DQD_D_DQ_CHCK_INSTC i ON i.dq_chck_instc_id = f.dq_chck_instc_id"
                + " JOIN " + filters + " d ON d.dim_comb_id = f.dim_comb_id"
                + " WHERE f.prcsng_id = (SELECT MAX(prcsng_id) FROM DQD_F_PRCSNG)"
                + " AND i.dq_chck_instc_cd = ? AND d." + filterColumn + " = ?", result, instance, country);
    }

    private long factCount(String instance, String result, String country) throws Exception {
        return factCount(instance, result, country, false);
    }

    private String lastProcessingDay() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT prcsng_tmstp FROM DQD_F_PRCSNG ORDER BY prcsng_id DESC")) {
            assertTrue(rs.next());
            // Formatted in the JVM's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").format(rs.getTimestamp(1));
        }
    }

    @Test
    void engineStatesFollowTheConfigurationFileAndTheDatamart() throws Exception {
        assertEquals(DqdEngineStateCode.NO_CONFIG, newEngine().getState().getCode());

        writeConfig("", "", "");
        DqdEngineState state = engine.refreshConfiguration();
        assertEquals(DqdEngineStateCode.DIFFERENT_CONFIG, state.getCode());
        // No configuration is current while nothing has been deployed.
        assertThrows(IllegalStateException.class, engine::getCurrentConfiguration);
        assertEquals(DqdEngineStateCode.OK, engine.deployNewConfiguration().getCode());
        assertEquals("CRM", crm().getCode());
        assertEquals(DqdEngineStateCode.OK, engine.refreshConfiguration().getCode());

        // Renaming a dimension is a valid change, reported as a difference that names the new
        // value.
        writeConfig("", "name=\"Adult\" dimension", "name=\"Grown-up\" dimension");
        state = engine.refreshConfiguration();
        assertEquals(DqdEngineStateCode.DIFFERENT_CONFIG, state.getCode());
        assertFalse(state.getDifference().isSame());
        assertTrue(state.getDifference().getDifferences().toString().contains("Grown-up"), state.getDifference().getDifferences().toString());

        // A reference to an unknown dimension makes the configuration invalid, and the exception
        // names it.
        writeConfig("", "dimension=\"MAIN\" planFileName", "dimension=\"NONE\" planFileName");
        state = engine.refreshConfiguration();
        assertEquals(DqdEngineStateCode.INVALID_CONFIG, state.getCode());
        assertTrue(String.valueOf(state.getException()).contains("NONE"), String.valueOf(state.getException()));
        engine.stop();

        // a restarted engine finds the deployed configuration in the datamart
        writeConfig("", "", "");
        assertEquals(DqdEngineStateCode.OK, newEngine().getState().getCode());
        engine.stop();

        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            // A changed stored version makes a new engine report a mismatch instead of loading the
            // configuration.
            st.executeUpdate("UPDATE DQD_DATAMART_VERSION SET version = '11.0.0'");
        }
        assertEquals(DqdEngineStateCode.DATAMART_VERSION_MISMATCH, newEngine().getState().getCode());
    }

    @Test
    void processingWritesFactsDrillThroughAndOutputs() throws Exception {
        deployedEngine("");
        Path sourcePlan = new File(etc, "engine/source.plan.xml").toPath();
        // The plan now takes its file name from a parameter; the runs pass orders=orders, so the
        // same CSV is read.
        Files.writeString(sourcePlan, Files.readString(sourcePlan).replace("data/orders.csv", "data/${dqd.params.orders}.csv"));
        IDqdExecutor.IDqdTaskHandle handle = runAndWait(Map.of("orders", "orders"));
        assertEquals(DqdTaskStatus.FINISHED_OK, handle.getStatus(), handle.getResult().getExceptionMessage());
        assertEquals(DqdTaskResultCode.OK, handle.getResult().getResultCode());
        assertFalse(handle.getSubtasks().isEmpty());

        assertEquals(1, query("SELECT COUNT(*) FROM DQD_F_PRCSNG"));
        // Valid and invalid counts of one instance add up, e.g. 4 + 1 = 5 for STATUS_I and 3 + 2 =
        // 5 for ADULT_I.
        assertEquals(4, factCount("STATUS_I", "VALID", "#ALL#"));
        assertEquals(1, factCount("STATUS_I", "INVALID", "#ALL#"));
        assertEquals(3, factCount("ADULT_I", "VALID", "#ALL#"));
        assertEquals(2, factCount("ADULT_I", "INVALID", "#ALL#"));
        assertEquals(1, factCount("ADULT_I", "INVALID", "CZ"));
        assertEquals(3, factCount("COUNTRY_I", "VALID", "#ALL#"));
        assertEquals(3, factCount("ORDERS_I", "VALID", "#ALL#"));
        assertEquals(2, factCount("NAME_I", "VALID", "#ALL#"));
        // The two MINOR reasons match ADULT_I's two invalid records.
        assertEquals(2, factCount("ADULT_I", "MINOR", "#ALL#", true));
        assertEquals(1, factCount("COUNTRY_I", "EMPTY", "#ALL#", true));
        assertEquals(2, factCount("ORDERS_I", "NO_ORDERS", "#ALL#", true));

        File out = new File(etc, "engine/out");
        List<String> full = Files.readAllLines(new File(out, "dqd_CRM_CUST.csv").toPath());
        assertEquals(6, full.size(), full.toString());
        assertTrue(new File(out, "dqd_CRM_CUST.csv.md").isFile());
        assertTrue(query("SELECT COUNT(*) FROM " + onlyTable("DQD_DT_R_")) > 0);
        assertTrue(query("SELECT COUNT(*) FROM " + onlyTable("DQD_DT_D_")) > 0);

        List<String> output = Files.readAllLines(new File(out, "output_records.csv").toPath());
        assertEquals(6, output.size(), output.toString());
        assertTrue(output.stream().anyMatch(l -> l.startsWith("2;") && l.contains("SHORT")), output.toString());

        Files.delete(new File(etc, "engine/data/orders.csv").toPath());
        // Without its input file the run fails inside the task, and the failure is reported
        // through the handle rather than thrown.
        handle = runAndWait(Map.of("orders", "orders"));
        assertEquals(DqdTaskStatus.FINISHED_FAILURE, handle.getStatus());
        assertEquals(DqdTaskResultCode.FAILURE, handle.getResult().getResultCode());
        assertTrue(handle.getResult().getExceptionMessage().contains("orders.csv"), handle.getResult().getExceptionMessage());
    }

    @Test
    void effectiveDateComesFromNowParameterOrPlan() throws Exception {
        deployedEngine("");
        assertEquals(DqdTaskStatus.FINISHED_OK, runAndWait(Collections.emptyMap()).getStatus());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), lastProcessingDay());
        engine.stop();

        // setUp again gives a new database and recopies the resources, so the next engine starts
        // from an empty datamart.
        setUp();
        deployedEngine("<effectiveDateProvider class=\"com.garnolor.dqd.config.sources.date.ParameterDateProviderBean\" parameter=\"day\" format=\"yyyy-MM-dd\"/>");
        IDqdExecutor.IDqdTaskHandle handle = runAndWait(Map.of("day", "2024-01-31"));
        assertEquals(DqdTaskStatus.FINISHED_OK, handle.getStatus(), handle.getResult().getExceptionMessage());
        assertEquals("2024-01-31", lastProcessingDay());
        // A value not in yyyy-MM-dd form fails the run with a parse message.
        handle = runAndWait(Map.of("day", "31.1.2024"));
        assertEquals(DqdTaskStatus.FINISHED_FAILURE, handle.getStatus());
        assertTrue(handle.getResult().getExceptionMessage().contains("Cannot parse date from parameter day"), handle.getResult().getExceptionMessage());
        engine.stop();

        setUp();
        deployedEngine("<effectiveDateProvider class=\"com.garnolor.dqd.config.sources.date.PlanDateProviderBean\" planFileName=\"date.plan.xml\"/>");
        handle = runAndWait(Collections.emptyMap());
        assertEquals(DqdTaskStatus.FINISHED_OK, handle.getStatus(), handle.getResult().getExceptionMessage());
        // The date comes from date.plan.xml instead of the clock or a parameter.
        assertEquals("2024-03-31", lastProcessingDay());
    }

    @Test
    void maintenanceDeletesDisablesClearsAndStops() throws Exception {
        deployedEngine("");
        assertEquals(DqdTaskStatus.FINISHED_OK, runAndWait(Collections.emptyMap()).getStatus());
        long id = query("SELECT MAX(prcsng_id) FROM DQD_F_PRCSNG");
        engine.deleteProcessing(id);
        assertEquals(0, query("SELECT COUNT(*) FROM DQD_F_PRCSNG"));
        assertEquals(0, query("SELECT COUNT(*) FROM DQD_F_DQ_CHCK"));

        IDqdExecutor.IDqdTaskHandle first = engine.run(crm(), Collections.emptyMap());
        // Two runs of the same system are started before either is awaited.
        IDqdExecutor.IDqdTaskHandle second = engine.run(crm(), Collections.emptyMap());
        // Disabling is refused while tasks are running; after both finish it succeeds.
        assertThrows(DqdException.class, engine::disable);
        first.waitFor();
        second.waitFor();
        engine.disable();
        // a refresh that finds no changes leaves the engine disabled
        assertEquals(DqdEngineStateCode.OK, engine.refreshConfiguration().getCode());
        assertFalse(engine.isEnabled());
        // A disabled engine refuses new runs.
        assertThrows(DqdException.class, () -> engine.run(crm(), Collections.emptyMap()));

        // Clearing the datamart also deletes the configuration file, leaving the engine in
        // NO_CONFIG.
        assertTrue(engine.clearDatamart());
        assertEquals(DqdEngineStateCode.NO_CONFIG, engine.getState().getCode());
        assertFalse(new File(etc, CONFIG).exists());
        assertEquals(0, query("SELECT COUNT(*) FROM DQD_F_PRCSNG"));
        engine.stop();
        // Set to null so tearDown does not stop the engine a second time.
        engine = null;
    }

    @Test
    void drillThroughSamplerCanTakeTheLastFailingRecord() {
        // one pick out of two records: the first is passed over at 0.9, so the last must be taken
        DqdGenericSampler sampler = new DqdGenericSampler(1, 2);
        assertFalse(sampler.select(0.9f));
        assertTrue(sampler.select(0.99f));
    }

    @Test
    void planAndRuntimeErrorsAreReported() throws Exception {
        Path source = new File(etc, "engine/source.plan.xml").toPath();
        String plan = Files.readString(source);
        deployedEngine("");
        Files.writeString(source, plan.replace("<step id=\"order\" type=\"output\" from=\"orders\"/>", ""));
        // Removing the order output makes the plan lack an entity the configuration needs; this
        // check throws from run itself, not through a handle.
        DqdException e = assertThrows(DqdException.class, () -> engine.run(crm(), Collections.emptyMap()));
        assertTrue(e.getMessage().contains("does not provide following entities: order"), e.getMessage());

        Files.writeString(source, plan.replace("<step id=\"customer\" type=\"output\" from=\"customers\"/>",
                "<step id=\"customer\" type=\"output\" from=\"customers\"/><step id=\"in\" type=\"input\"/>"));
        e = assertThrows(DqdException.class, () -> engine.run(crm(), Collections.emptyMap()));
        assertTrue(e.getMessage().contains("must not have any inputs"), e.getMessage());

        Files.writeString(source, plan);
        // The date plan gets a second output, which is caught when the configuration is refreshed
        // rather than when a task runs.
        Path date = new File(etc, "engine/date.plan.xml").toPath();
        Files.writeString(date, Files.readString(date).replace("</plan>", "<step id=\"out2\" type=\"output\" from=\"in\"/></plan>"));
        writeConfig("<effectiveDateProvider class=\"com.garnolor.dqd.config.sources.date.PlanDateProviderBean\" planFileName=\"date.plan.xml\"/>", "", "");
        DqdEngineState state = engine.refreshConfiguration();
        assertEquals(DqdEngineStateCode.INVALID_CONFIG, state.getCode());
        assertTrue(state.getException().getMessage().contains("must have exactly one output"), state.getException().getMessage());
        // Stopped here because newEngine below replaces the field without stopping the old engine.
        engine.stop();

        writeConfig("", "", "");
        // The engine runtime file defines "datamart" again, clashing with the data source of the
        // same name in the context.
        Files.writeString(new File(etc, "engine/engine-runtime.xml").toPath(), "<runtimeconfig><dataSources>"
                + "<dataSource name=\"datamart\" driverClass=\"org.h2.Driver\" url=\"" + url + "\"/></dataSources></runtimeconfig>");
        e = assertThrows(DqdException.class, this::newEngine);
        assertTrue(e.getMessage().contains("Found duplicated data source names: datamart"), e.getMessage());
        // The constructor threw, so the field still holds the engine stopped above; clearing it
        // keeps tearDown from stopping it again.
        engine = null;
    }
}
