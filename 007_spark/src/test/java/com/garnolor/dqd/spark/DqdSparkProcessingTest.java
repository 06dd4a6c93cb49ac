package com.garnolor.dqd.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqd.config.beans.DqdPreferencesBean;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.engine.DqdLocalProcRunner;
import com.garnolor.dqd.engine.DqdProcessingComponents;
import com.garnolor.dqd.engine.DqdProcessingInfo;
import com.garnolor.dqd.engine.DqdProcessingRunner;
import com.garnolor.dqd.engine.DqdProcessor;
import com.garnolor.dqd.internal.cmdline.DqdOptionsBean;
import com.garnolor.dqd.internal.engine.DqdRuntimePreferences;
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
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DqdSparkProcRunner's processing (DqdSparkProcessing with DqdSparkTaskFactory and the Spark
 * drill-through runtime) from the line after the licence check, against DqdLocalProcRunner's on
 * the same deployed configuration; and the starts as a user runs them, ending at the licence check.
 */
class DqdSparkProcessingTest {

    private static final ILogger LOGGER = new ILogger() {
    };

    @TempDir
    Path dir;

    @Test
    void sparkProcessingWritesTheFactsSamplesAndFullOutputOfTheLocalOne() throws Exception {
        Map<String, List<String>> local = process("local", Class.forName(DqdLocalProcRunner.class.getName() + "$TheRunnable"));
        Map<String, List<String>> spark = process("spark", Class.forName(DqdSparkProcRunner.class.getName() + "$TheRunnable"));
        assertTrue(spark.get("F_PRCSNG").equals(List.of("1|")) && spark.get("DT_R").size() > 50, () -> spark.get("F_PRCSNG") + " " + spark.get("DT_R"));
        assertEquals(local, spark);

        File full = dir.resolve("spark/full").toFile().listFiles((d, n) -> n.contains("customers"))[0];
        List<String> lines = new ArrayList<>();
        File[] parts = full.listFiles((d, n) -> n.startsWith("part-"));
        Arrays.sort(parts);
        for (File part : parts) {
            lines.addAll(Files.readAllLines(part.toPath()));
        }
        assertEquals("\"id\";\"name\";\"email\";\"country\";\"segment\";\"credit\";\"segment\";\"name\";\"credit\";\"email\";\"accounts\";"
                + "\"customer_quality\";\"identity\";\"finance\"", lines.get(0));
        assertTrue(lines.contains("3;\"Carl Novak\";\"carl.example.com\";\"CZ\";\"CORPORATE\";-50;\"CORPORATE\";\"VALID\";\"NEGATIVE\";\"INVALID_EMAIL\";\"OVERDRAWN\";false;false;false"), lines::toString);
        assertEquals(9, lines.size());
    }

    @Test
    void bothStartsEndAtTheLicenceCheck() throws Exception {
        Path props = dir.resolve("hadoop.properties");
        Files.writeString(props, "spark.master=local[1]\n");
        Files.writeString(dir.resolve("runtime.xml"), "<runtimeconfig/>");
        String[] args = {props.toString(), "-", "-rt=" + dir.resolve("runtime.xml"), "-config=dqd.xml", "-datamart=dm", "process", "crm"};
        assertEquals(18, DqdSparkProcRunner.launch(args));
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> DqdSparkLauncher.launch(Stream.of(args).filter(a -> !a.equals("-")).toArray(String[]::new)));
        assertEquals("No suitable license found.", e.getMessage());
    }

    /** Deploys the configuration to a datamart of its own and processes system crm with the runnable. */
    private Map<String, List<String>> process(String name, Class<?> runnableType) throws Exception {
        Path work = dir.resolve(name);
        Path src = Path.of(getClass().getResource("/eval").toURI());
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, work.resolve(src.relativize(p).toString()));
            }
        }
        Path config = work.resolve("dqd-config.xml");
        Files.writeString(config, Files.readString(config).replace("<drillThrough sampleSize=\"5\"/>",
                "<drillThrough sampleSize=\"10\"><fullOutput outputDirectory=\"full\"/></drillThrough>"));
        String url = "jdbc:h2:mem:proc" + name + ";DB_CLOSE_DELAY=-1";
        Files.writeString(work.resolve("runtime.xml"), "<runtimeconfig><dataSources><dataSource name=\"dm\" driverClass=\"org.h2.Driver\" url=\""
                + url + "\" user=\"sa\" password=\"\"/></dataSources></runtimeconfig>");
        Path props = work.resolve("hadoop.properties");
        Files.writeString(props, "spark.master=local[2]\nspark.ui.enabled=false\n");
        String[] options = {"-rt=" + work.resolve("runtime.xml"), "-config=" + config, "-datamart=dm"};

        Constructor<DqdProcessor> pc = DqdProcessor.class.getDeclaredConstructor(String[].class, ILogger.class);
        pc.setAccessible(true);
        DqdProcessor deploy = pc.newInstance(concat(options, "deploy"), LOGGER);
        call(deploy, "executeImpl", call(deploy, "getDatamartConfig"), call(deploy, "getContext"));

        Constructor<?> rc = runnableType.getDeclaredConstructors()[0];
        rc.setAccessible(true);
        Object runnable = rc.getParameterCount() == 0 ? rc.newInstance() : rc.newInstance(concat(new String[] {props.toString(), "-"}, options), LOGGER);
        DqdProcessingComponents components = componentsAfterLicenceCheck(new DqdProcessingInfo(concat(options, "crm")).getOptions());
        DqdProcessingRunner.run((DqdProcessingRunner.IDqdProcRunnable<Object>) runnable, components, new String[] {"crm"});

        Map<String, List<String>> out = new TreeMap<>();
        try (Connection db = DriverManager.getConnection(url, "sa", "")) {
            out.put("F_PRCSNG", query(db, "SELECT count(*) FROM F_PRCSNG"));
            out.put("F_DQ_CHCK", query(db, "SELECT i.dq_chck_instc_cd, r.dq_rslt_cd, f.rslt_cnt, f.tot_cnt FROM F_DQ_CHCK f"
                    + " JOIN D_DQ_CHCK_INSTC i ON i.dq_chck_instc_id = f.dq_chck_instc_id JOIN D_DQ_RSLT r ON r.dq_rslt_id = f.dq_rslt_id"));
            out.put("F_DQ_AGRG", query(db, "SELECT a.dq_agrg_cd, r.dq_rslt_cd, f.rslt_cnt, f.tot_cnt FROM F_DQ_AGRG f"
                    + " JOIN D_DQ_AGRG a ON a.dq_agrg_id = f.dq_agrg_id JOIN D_DQ_RSLT r ON r.dq_rslt_id = f.dq_rslt_id"));
            List<String> data = new ArrayList<>();
            List<String> relations = new ArrayList<>();
            for (String row : query(db, "SELECT table_name FROM information_schema.tables WHERE table_name LIKE 'DT_D_%'")) {
                String t = row.replace("|", "");
                data.addAll(query(db, "SELECT * FROM " + t));
                relations.addAll(query(db, "SELECT d.*, i.dq_chck_instc_cd, a.dq_agrg_cd FROM " + t.replace("DT_D_", "DT_R_") + " r JOIN " + t
                        + " d ON d.dt_rcrd_id = r.dt_rcrd_id LEFT JOIN D_DQ_CHCK_INSTC i ON i.dq_chck_instc_id = r.dq_chck_instc_id"
                        + " LEFT JOIN D_DQ_AGRG a ON a.dq_agrg_id = r.dq_agrg_id"));
            }
            out.put("DT_D", data);
            out.put("DT_R", relations);
            db.createStatement().execute("SHUTDOWN");
        }
        return out;
    }

    /** DqdProcessingComponents.create(ctx, rtc, options) from the line after its licence check. */
    private static DqdProcessingComponents componentsAfterLicenceCheck(DqdOptionsBean opt) throws Exception {
        RuntimeConfiguration rtc = DqdProcessingComponents.createRuntimeConfig(opt, LOGGER);
        IDqdContext ctx = (IDqdContext) call(null, "getLocalContext", DqdProcessingComponents.createConfigContext(rtc, LOGGER), opt.getDqdConfig());
        DqdDatamart datamart = (DqdDatamart) call(null, "createDatamart", ctx, opt);
        DqdConfiguration config = datamart.loadConfig(ctx);
        datamart.initDrillThrough(config);
        datamart.initFilters(config);
        DqdPreferencesBean prefs = config.getConfigBean().getPreferences();
        Constructor<?> c = DqdProcessingComponents.class.getDeclaredConstructors()[0];
        c.setAccessible(true);
        return (DqdProcessingComponents) c.newInstance(rtc, ctx, config, new DqdRuntimePreferences(prefs, ctx), datamart,
                new DqdDrillThrough(prefs.getDrillThrough(), ctx), call(null, "createEffectiveDateProvider", prefs.getEffectiveDateProvider(), ctx), opt.getParams());
    }

    /** Calls a non-public method of the target (of DqdProcessingComponents if null). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target == null ? DqdProcessingComponents.class : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The rows without the ids given by the datamart (columns *_ID) and the binary sub-entities, sorted. */
    private static List<String> query(Connection db, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String col = md.getColumnName(i).toUpperCase();
                    if (!col.endsWith("_ID") && !col.equals("BIN_SUBENTITY")) {
                        row.append(rs.getString(i)).append('|');
                    }
                }
                out.add(row.toString());
            }
        }
        out.sort(null);
        return out;
    }

    private static String[] concat(String[] a, String... b) {
        return Stream.concat(Stream.of(a), Stream.of(b)).toArray(String[]::new);
    }
}
