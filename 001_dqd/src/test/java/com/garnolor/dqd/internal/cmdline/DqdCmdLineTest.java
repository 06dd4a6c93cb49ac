/*
 * Tests DqdProcessor and DqdLocalProcRunner against the example configuration. Each test gets its
 * own in-memory H2 database and a runtime.xml in the temp folder that defines data source "dm".
 * Private constructors, nested classes and static helpers are reached through reflection. Their
 * InvocationTargetException is unwrapped, so assertThrows sees the real exception. Assertions read
 * the datamart through the connection opened in setup, which stays open until the SHUTDOWN in
 * tear-down. options is the shared argument prefix, and tests append commands to it with concat or
 * replace its -config entry.
 */
package com.garnolor.dqd.internal.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqd.commons.exceptions.DqdProcessingException;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.beans.DqdPreferencesBean;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.engine.DqdLocalProcRunner;
import com.garnolor.dqd.engine.DqdProcessingComponents;
import com.garnolor.dqd.engine.DqdProcessingInfo;
import com.garnolor.dqd.engine.DqdProcessingRunner;
import com.garnolor.dqd.engine.DqdProcessor;
import com.garnolor.dqd.engine.sources.date.NowDateProvider;
import com.garnolor.dqd.internal.engine.DqdRuntimePreferences;
import com.garnolor.dqd.internal.engine.config.DqdConfigComparator;
import com.garnolor.dqd.internal.engine.process.dt.DqdDrillThrough;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line programs DqdProcessor and DqdLocalProcRunner on the shipped example, with an
 * in-memory H2 datamart: their work from the line right after the licence check.
 */
public class DqdCmdLineTest {

    /**
     * Resolved against the working directory, so the tests must run from a folder that has the
     * example folder as a sibling.
     */
    private static final String CONFIG = new File("../example/dqd-config.xml").getAbsolutePath();
    /**
     * Static because JUnit creates a new instance per test; the counter gives each test a new
     * database name, e.g. cmdline1, then cmdline2.
     */
    private static int dbCount;

    @TempDir
    Path dir;
    private String url;
    private Connection db;
    /**
     * Index 1 is the -config option, which the changed-configuration tests overwrite.
     */
    private String[] options;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final ILogger logger = new ILogger() {
        @Override
        public void log(String level, String message, Throwable t) {
            log.add(level + " " + message);
            ILogger.super.log(level, message, t);
        }
    };

    @BeforeEach
    public void createRuntimeConfig() throws Exception {
        url = "jdbc:h2:mem:cmdline" + (++dbCount) + ";DB_CLOSE_DELAY=-1";
        // Held open for the whole test and used by rows and count.
        db = DriverManager.getConnection(url, "sa", "");
        Path rt = dir.resolve("runtime.xml");
        Files.writeString(rt, "<runtimeconfig><dataSources><dataSource name=\"dm\" driverClass=\"org.h2.Driver\" url=\""
                + url + "\" user=\"sa\" password=\"\"/></dataSources></runtimeconfig>");
        options = new String[] {"-rt=" + rt, "-config=" + CONFIG, "-datamart=dm"};
    }

    @AfterEach
    public void dropDatamart() throws SQLException {
        // SHUTDOWN closes the in-memory database and drops it, even with DB_CLOSE_DELAY=-1, so no
        // data carries over to the next test.
        db.createStatement().execute("SHUTDOWN");
    }

    @Test
    public void dqdProcessorDeploysProcessesAndDeletes() throws Exception {
        execute("deploy");
        // Table names have no prefix because the options give only -datamart, without one.
        assertEquals(1, count("D_CFG WHERE cfg_state = 'ACTIVE'"));

        execute("process", "CRM");
        assertTrue(log.stream().anyMatch(l -> l.startsWith("INFO Processing finished successfully in ")), log::toString);
        // One processing row for the single system processed.
        assertEquals(1, count("F_PRCSNG"));
        // invalid records of each rule instance in the combination of all 6 records (any country)
        assertEquals(List.of("AGE_VALID|2", "NAME_FILLED|2"), rows("SELECT i.dq_chck_instc_cd, f.rslt_cnt FROM F_DQ_CHCK f"
                + " JOIN D_DQ_CHCK_INSTC i ON i.dq_chck_instc_id = f.dq_chck_instc_id JOIN D_DQ_RSLT r ON r.dq_rslt_id = f.dq_rslt_id"
                + " WHERE r.dq_rslt_cd = 'INVALID' AND f.tot_cnt = 6 ORDER BY 1"));

        // The first processing id, passed as text the way a command-line argument arrives.
        execute("deleteProcessing", rows("SELECT prcsng_id FROM F_PRCSNG").get(0));
        assertEquals(0, count("F_PRCSNG"));
        // Deleting a processing also removes its check facts.
        assertEquals(0, count("F_DQ_CHCK"));

        // An unknown system code is rejected by the command itself, with the code in the message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> execute("process", "NOPE"));
        assertEquals("Unknown systemCode NOPE", e.getMessage());
    }

    @Test
    public void dqdProcessorRefusesWrongArgumentsAndAChangedConfiguration() throws Exception {
        // processor() only constructs, so these errors come from argument parsing: an unknown
        // command, a non-numeric processing id, and options with no command at all.
        assertEquals("No such command: fly", assertThrows(IllegalArgumentException.class, () -> processor("fly")).getMessage());
        assertEquals("Command CMD_DELETE_PROCESSING has invalid arguments.",
                assertThrows(IllegalArgumentException.class, () -> processor("deleteProcessing", "abc")).getMessage());
        assertEquals("Not enough parameters.", assertThrows(IllegalArgumentException.class, () -> processor()).getMessage());

        execute("deploy");
        // After deploy, pointing -config at a changed copy makes the file differ from the deployed
        // configuration, so processing is refused and no processing row is written.
        options[1] = "-config=" + changedConfig();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> execute("process", "CRM"));
        assertEquals("Cannot process, engine is in state DIFFERENT_CONFIG", e.getMessage());
        assertEquals(0, count("F_PRCSNG"));
    }

    @Test
    public void localProcRunnerProcessesEachSystem() throws Exception {
        execute("deploy");
        // A bare system code after the options is parsed as the process command.
        DqdProcessingInfo info = new DqdProcessingInfo(concat(options, "CRM"));
        assertEquals(DqdCmdLineCommand.CMD_PROCESS, info.getCommand());

        // Uses the components built by componentsAfterLicenceCheck instead of ones the runner
        // would create itself.
        DqdProcessingRunner.run(newRunnable(), componentsAfterLicenceCheck(info.getOptions()), info.getSysCodes());
        assertEquals(1, count("F_PRCSNG"));
        assertTrue(log.stream().anyMatch(l -> l.contains("Processing CRM finished successfully in")), log::toString);

        DqdProcessingException e = assertThrows(DqdProcessingException.class,
                () -> DqdProcessingRunner.run(newRunnable(), new DqdProcessingInfo(concat(options, "deploy")), logger));
        assertEquals("Only process command is supported, deploy used", e.getMessage());
    }

    @Test
    public void localProcRunnerSeesAChangedConfiguration() throws Exception {
        execute("deploy");
        // The second -config is appended after the original, and the test relies on the later
        // value being the one getDqdConfig returns.
        DqdOptionsBean changed = new DqdProcessingInfo(concat(options, "-config=" + changedConfig())).getOptions();
        RuntimeConfiguration rtc = DqdProcessingComponents.createRuntimeConfig(changed, logger);
        // Reads the deployed configuration and the file through the same static helpers the
        // components use, then compares them directly.
        IDqdContext ctx = (IDqdContext) call("getLocalContext", DqdProcessingComponents.createConfigContext(rtc, logger), changed.getDqdConfig());
        DqdConfigBean file = (DqdConfigBean) call("readConfigFile", ctx, new File(changed.getDqdConfig()));
        DqdConfiguration deployed = ((DqdDatamart) call("createDatamart", ctx, changed)).loadConfig(ctx);
        // The renamed rule text in the changed file makes the two configurations differ.
        assertFalse(DqdConfigComparator.compareConfigurations(deployed.getConfigBean(), file).isSame());
    }

    /** DqdProcessingComponents.create(ctx, rtc, options) from the line after its licence check. */
    private DqdProcessingComponents componentsAfterLicenceCheck(DqdOptionsBean opt) throws Exception {
        RuntimeConfiguration rtc = DqdProcessingComponents.createRuntimeConfig(opt, logger);
        IDqdContext parentCtx = DqdProcessingComponents.createConfigContext(rtc, logger);
        IDqdContext ctx = (IDqdContext) call("getLocalContext", parentCtx, opt.getDqdConfig());
        // The file is resolved through the parent context here, while
        // localProcRunnerSeesAChangedConfiguration passes a plain File.
        DqdConfigBean file = (DqdConfigBean) call("readConfigFile", ctx, parentCtx.resolveFile(opt.getDqdConfig()));
        DqdDatamart datamart = (DqdDatamart) call("createDatamart", ctx, opt);
        DqdConfiguration config = datamart.loadConfig(ctx);
        // A configuration that differs from the deployed one would fail here, before any
        // processing.
        assertTrue(DqdConfigComparator.compareConfigurations(config.getConfigBean(), file).isSame());
        datamart.initDrillThrough(config);
        // Drill-through and filters are initialized from the loaded configuration before the
        // components are built.
        datamart.initFilters(config);
        DqdPreferencesBean prefs = config.getConfigBean().getPreferences();
        Object dateProvider = call("createEffectiveDateProvider", prefs.getEffectiveDateProvider(), ctx);
        // The example configuration sets no other provider, so the default now-based provider is
        // expected.
        assertTrue(dateProvider instanceof NowDateProvider);
        // Takes the first declared constructor, so the argument order below must match it; another
        // constructor or a change to its parameters breaks this line.
        Constructor<?> c = DqdProcessingComponents.class.getDeclaredConstructors()[0];
        c.setAccessible(true);
        return (DqdProcessingComponents) c.newInstance(rtc, ctx, config, new DqdRuntimePreferences(prefs, ctx), datamart,
                new DqdDrillThrough(prefs.getDrillThrough(), ctx), dateProvider, opt.getParams());
    }

    @SuppressWarnings("unchecked")
    private DqdProcessingRunner.IDqdProcRunnable<Object> newRunnable() throws Exception {
        // TheRunnable is a nested class of DqdLocalProcRunner, loaded by its binary name and
        // constructed through its no-argument constructor.
        Class<?> type = Class.forName(DqdLocalProcRunner.class.getName() + "$TheRunnable");
        Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return (DqdProcessingRunner.IDqdProcRunnable<Object>) c.newInstance();
    }

    /**
     * Picks the first declared method of DqdProcessingComponents with the given name and argument
     * count; parameter types are not compared, so overloads of equal arity are not told apart. A
     * null receiver means only static methods can be called.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : DqdProcessingComponents.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The example configuration with another name of rule MANDATORY, in a file of its own. */
    private String changedConfig() throws Exception {
        // Changing the rule text makes the configuration differ. The plan path is made absolute
        // because the copy lives in the temp folder, where the relative path would no longer point
        // to the example plan.
        String xml = Files.readString(Path.of(CONFIG)).replace("Value is filled", "Value is given")
                .replace("plans/customers.plan", new File("../example/plans/customers.plan").getAbsolutePath());
        Path file = dir.resolve("changed.xml");
        Files.writeString(file, xml);
        return file.toString();
    }

    private DqdProcessor processor(String... command) throws Exception {
        Constructor<DqdProcessor> c = DqdProcessor.class.getDeclaredConstructor(String[].class, ILogger.class);
        c.setAccessible(true);
        try {
            // Errors raised by argument parsing in the constructor come out as the cause of
            // InvocationTargetException, so they are rethrown as they were.
            return c.newInstance(concat(options, command), logger);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** DqdProcessor.execute() from the line after its licence check. */
    private void execute(String... command) throws Exception {
        DqdProcessor p = processor(command);
        // Runs the command with the datamart configuration and context the processor built from
        // the options.
        p.executeImpl(p.getDatamartConfig(), p.getContext());
    }

    private static String[] concat(String[] a, String... b) {
        // Elements of a come first, then b, e.g. the three options followed by "process", "CRM".
        return Stream.concat(Stream.of(a), Stream.of(b)).toArray(String[]::new);
    }

    private long count(String from) throws SQLException {
        // from is the rest of the query after FROM: a table with an optional WHERE, e.g.
        // "F_PRCSNG" gives SELECT count(*) FROM F_PRCSNG.
        return Long.parseLong(rows("SELECT count(*) FROM " + from).get(0));
    }

    /** The rows of the query on the datamart as "a|b|c". */
    private List<String> rows(String sql) throws SQLException {
        List<String> result = new ArrayList<>();
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL NULL becomes the text "null", because StringBuilder.append writes a
                    // null String that way.
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                result.add(sb.toString());
            }
        }
        return result;
    }
}
