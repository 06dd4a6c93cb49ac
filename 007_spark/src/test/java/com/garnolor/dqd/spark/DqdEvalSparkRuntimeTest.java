package com.garnolor.dqd.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqd.pipeline.executor.eval.GatewayMainLaunchDqdEval;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The evaluation launched with -launchType=SPARK (DqdEvalSparkRuntime, Spark local[*]) against the
 * local evaluation of the same configuration (src/test/resources/eval: a model with a child entity,
 * a multi-entity rule, a plan rule and two filters, and a model without filters): the CSV report
 * (counts, samples) and the datamart report.
 */
class DqdEvalSparkRuntimeTest {

    @TempDir
    static Path dir;
    private static Map<String, List<String>> local;
    private static Map<String, List<String>> spark;

    @BeforeAll
    static void evaluateLocallyAndOnSpark() throws Exception {
        local = evaluate("LOCAL", "LOCAL");
        spark = evaluate("SPARK", "SPARK");
    }

    @Test
    void sparkGivesTheCountsSamplesAndDatamartReportOfTheLocalRun() {
        assertTrue(spark.get("dt/crm/customers/dt_r.csv").size() > 50 && !spark.get("F_DQ_CHCK").isEmpty(), spark::toString);
        assertEquals(local, spark);
    }

    @Test
    void countsPerFilterCombinationWithTheAllParents() {
        List<String> combinations = spark.get("facts/crm/customers/f_filters.csv");
        assertEquals(14, combinations.size(), combinations::toString);
        assertTrue(combinations.contains("#ALL#,#ALL#|true|#ALL#,#ALL#"), combinations::toString);
        List<String> checks = spark.get("facts/crm/customers/f_dq_chck.csv");
        for (String row : new String[] {"#ALL#,#ALL#|2|8", "FR,#ALL#|1|3", "#ALL#,RETAIL|2|4", "FR,RETAIL|1|2", "CZ,CORPORATE|0|1"}) {
            assertTrue(checks.contains("name|name_check|INVALID|validity|" + row), row);
        }
        assertEquals(List.of("|true|"), spark.get("facts/crm/plain/f_filters.csv"));
        assertTrue(spark.get("facts/crm/plain/f_dq_chck.csv").contains("p_name|name_check|INVALID|validity||2|8"));
    }

    @Test
    void namedModelsAreReportedAsInTheFullRun() throws Exception {
        // each named model runs with its system's reports on its own; the other model is not reported
        assertEquals(local, evaluate("LOCAL_MODELS", "LOCAL", "-system=crm", "customers", "plain"));
        Map<String, List<String>> plain = new TreeMap<>(spark);
        plain.keySet().removeIf(k -> k.contains("/customers/"));
        plain.put("F_DQ_CHCK", spark.get("F_DQ_CHCK").stream().filter(r -> r.startsWith("p_")).collect(Collectors.toList()));
        plain.put("F_DQ_AGRG", List.of());
        assertEquals(plain, evaluate("SPARK_PLAIN", "SPARK", "-system=crm", "plain"));
    }

    private static Map<String, List<String>> evaluate(String name, String launchType, String... models) throws Exception {
        Path work = dir.resolve(name);
        Path src = Path.of(DqdEvalSparkRuntimeTest.class.getResource("/eval").toURI());
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, work.resolve(src.relativize(p).toString()));
            }
        }
        String url = "jdbc:h2:mem:eval" + name + ";DB_CLOSE_DELAY=-1";
        Files.writeString(work.resolve("runtime.xml"), "<runtimeconfig><dataSources><dataSource name=\"datamart\" driverClass=\"org.h2.Driver\" url=\""
                + url + "\" user=\"sa\" password=\"\"/></dataSources></runtimeconfig>");
        int rc = new GatewayMainLaunchDqdEval().launch(Stream.concat(Stream.of("-dqdConfig=" + work.resolve("dqd-config.xml"),
                "-runtimeConfig=" + work.resolve("runtime.xml"), "-launchType=" + launchType), Stream.of(models)).toArray(String[]::new), StdOutLogger.INSTANCE);
        assertEquals(0, rc);
        Map<String, List<String>> out = report(work.resolve("report").toFile());
        try (Connection db = DriverManager.getConnection(url, "sa", "")) {
            out.put("F_DQ_CHCK", query(db, "SELECT i.dq_chck_instc_cd, r.dq_rslt_cd, f.rslt_cnt, f.tot_cnt FROM F_DQ_CHCK f"
                    + " JOIN D_DQ_CHCK_INSTC i ON i.dq_chck_instc_id = f.dq_chck_instc_id JOIN D_DQ_RSLT r ON r.dq_rslt_id = f.dq_rslt_id"));
            out.put("F_DQ_AGRG", query(db, "SELECT a.dq_agrg_cd, r.dq_rslt_cd, f.rslt_cnt, f.tot_cnt FROM F_DQ_AGRG f"
                    + " JOIN D_DQ_AGRG a ON a.dq_agrg_id = f.dq_agrg_id JOIN D_DQ_RSLT r ON r.dq_rslt_id = f.dq_rslt_id"));
            db.createStatement().execute("SHUTDOWN");
        }
        return out;
    }

    /**
     * Rows of the report files ("|"-joined, sorted), filter combinations and sampled records given
     * by their values instead of their ids (which follow the order of computation).
     */
    private static Map<String, List<String>> report(File report) throws Exception {
        Map<String, List<String>> out = new TreeMap<>();
        for (File model : new File(report, "facts/crm").listFiles()) {
            Map<String, String> combinations = new HashMap<>();
            for (String[] r : csv(new File(model, "f_filters.csv"))) {
                combinations.put(r[0], r[2]);
            }
            Map<String, Integer> combinationColumn = Map.of("f_filters.csv", 0, "f_dq_agrg.csv", 1, "f_dq_chck_expl.csv", 2, "f_dq_chck.csv", 4);
            for (Map.Entry<String, Integer> e : combinationColumn.entrySet()) {
                out.put("facts/crm/" + model.getName() + "/" + e.getKey(), rows(csv(new File(model, e.getKey())), combinations, e.getValue(), -1, null));
            }
            File dt = new File(report, "dt/crm/" + model.getName());
            Map<String, String> records = new HashMap<>();
            List<String[]> data = csv(new File(dt, "dt_d.csv"));
            for (String[] r : data) {
                records.put(r[0], r[1]);
                r[r.length - 1] = "";
            }
            out.put("dt/crm/" + model.getName() + "/dt_d.csv", rows(data, records, 0, -1, null));
            out.put("dt/crm/" + model.getName() + "/dt_r.csv", rows(csv(new File(dt, "dt_r.csv")), combinations, 1, 0, records));
        }
        return out;
    }

    private static List<String[]> csv(File f) throws Exception {
        List<String[]> out = new ArrayList<>();
        List<String> lines = Files.readAllLines(f.toPath());
        for (String line : lines.subList(1, lines.size())) {
            out.add(line.replace("\"", "").split(";", -1));
        }
        return out;
    }

    private static List<String> rows(List<String[]> rows, Map<String, String> ids, int idColumn, int idColumn2, Map<String, String> ids2) {
        List<String> out = new ArrayList<>();
        for (String[] r : rows) {
            r[idColumn] = ids.getOrDefault(r[idColumn], r[idColumn]);
            if (idColumn2 >= 0) {
                r[idColumn2] = ids2.get(r[idColumn2]);
            }
            out.add(String.join("|", r));
        }
        out.sort(null);
        return out;
    }

    private static List<String> query(Connection db, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                out.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getLong(3) + "|" + rs.getLong(4));
            }
        }
        out.sort(null);
        return out;
    }
}
