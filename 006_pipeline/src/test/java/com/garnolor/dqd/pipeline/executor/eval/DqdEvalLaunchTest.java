package com.garnolor.dqd.pipeline.executor.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs GatewayMainLaunchDqdEval as the host launcher does, on a copy of src/test/resources/eval:
 * system CRM (customers with orders; CSV writer and output plan; CSV and datamart reports) and
 * system SHOP (CSV report). Customers: 1 (34, CZ, 2 orders), 2 (17, DE), 3 (45, FR, 1 order),
 * 4 (12, CZ), 5 (60, DE, 1 order); countries.txt holds CZ and DE.
 */
class DqdEvalLaunchTest {

    private static final String CUST = "out/report/facts/CRM/CUST/";
    private static final String INVALID_OF_INSTANCE = "SELECT MAX(c.rslt_cnt) FROM F_DQ_CHCK c"
            + " JOIN D_DQ_CHCK_INSTC i ON i.dq_chck_instc_id = c.dq_chck_instc_id"
            + " JOIN D_DQ_RSLT r ON r.dq_rslt_id = c.dq_rslt_id WHERE i.dq_chck_instc_cd = ? AND r.dq_rslt_cd = 'INVALID'";

    @TempDir
    Path dir;

    private final StringBuilder log = new StringBuilder();

    private void copyExample() throws IOException {
        Path res = Paths.get("src/test/resources/eval");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path p : files.collect(Collectors.toList())) {
                Path to = dir.resolve(res.relativize(p).toString());
                if (!Files.exists(to))
                    Files.copy(p, to);
            }
        }
        String rtc = new String(Files.readAllBytes(res.resolve("runtime.xml")), StandardCharsets.UTF_8);
        Files.write(dir.resolve("runtime.xml"), rtc.replace("mem:dqd-eval", dir.resolve("dm").toString()).getBytes(StandardCharsets.UTF_8));
    }

    private int launch(String... words) throws IOException {
        copyExample();
        String[] args = Stream.concat(Stream.of("-runtimeConfig=" + dir.resolve("runtime.xml"), "-config=" + dir.resolve("dqd.xml")),
                Arrays.stream(words)).toArray(String[]::new);
        return new GatewayMainLaunchDqdEval().launch(args, new ILogger() {
            @Override
            public void log(String level, String message, Throwable t) {
                log.append(level).append(' ').append(message).append('\n');
            }
        });
    }

    private List<String> lines(String file) throws IOException {
        return Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8);
    }

    /** "count/total" of the default (all records) combination on the row holding the codes. */
    private String allCount(String facts, String file, String... codes) throws IOException {
        String all = lines(facts + "f_filters.csv").stream().filter(l -> l.contains(";\"true\";")).findFirst().get().split(";")[0];
        List<String> row = lines(facts + file).stream().map(l -> Arrays.asList(l.replace("\"", "").split(";")))
                .filter(f -> f.contains(all) && f.containsAll(Arrays.asList(codes))).findFirst().get();
        return row.get(row.size() - 2) + "/" + row.get(row.size() - 1);
    }

    private long datamart(String sql, Object... args) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("dm"), "sa", "");
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void evaluatesAllSystemsIntoFilesAndDatamart() throws Exception {
        assertEquals(0, launch(), log::toString);

        assertEquals("2/5", allCount(CUST, "f_dq_chck.csv", "ADULT_I", "INVALID"));
        assertEquals("1/5", allCount(CUST, "f_dq_chck.csv", "COUNTRY_I", "INVALID"));
        assertEquals("2/5", allCount(CUST, "f_dq_chck.csv", "ORDERS_I", "INVALID"));
        assertEquals("3/5", allCount(CUST, "f_dq_agrg.csv", "GOOD", "VALID"));
        assertTrue(allCount(CUST, "f_dq_chck_expl.csv", "ORDERS_I", "NO_ORDERS").endsWith("/2"));
        // the second system is reported too
        assertEquals("2/5", allCount("out/report/facts/SHOP/BUYERS/", "f_dq_chck.csv", "BUYER_ADULT", "INVALID"));

        // samples (at most 2 per combination): customers 2, 3 and 4 cover all combinations
        List<String> dtData = lines("out/report/dt/CRM/CUST/dt_d.csv");
        assertEquals(4, dtData.size(), dtData::toString);
        assertTrue(dtData.get(2).startsWith("1;3;\"45\";\"FR\";"), dtData::toString);
        String subEntity = dtData.get(2).split(";")[4].replace("\"", "");
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(subEntity)))) {
            assertTrue(in.readAllBytes().length > 0);
        }
        assertTrue(lines("out/report/dt/CRM/CUST/dt_r.csv").stream().anyMatch(l -> l.startsWith("1;") && l.endsWith(";\"COUNTRY_I\";;\"UNKNOWN\"")));

        // output-records tasks
        assertEquals("3;45;\"FR\";\"VALID\";\"UNKNOWN\";\"VALID\"", lines("out/records/records.csv").get(3));
        List<String> generated = lines("out/records/generated_files.txt");
        assertTrue(generated.size() == 1 && generated.get(0).startsWith("etc/") && generated.get(0).endsWith("out/records/records.csv"), generated::toString);
        assertEquals(List.of("\"id\";\"ADULT_I\"", "1;\"VALID\"", "2;\"MINOR\"", "3;\"VALID\"", "4;\"MINOR\"", "5;\"VALID\""), lines("out/plan_records.csv"));

        // datamart report: the configuration is deployed, then linked on the second run
        assertEquals(2, datamart(INVALID_OF_INSTANCE, "ADULT_I"));
        assertEquals(0, launch("-system=CRM", "CUST"), log::toString);
        assertEquals(1, datamart("SELECT COUNT(*) FROM D_CFG"));
        assertEquals(2, datamart("SELECT COUNT(*) FROM F_PRCSNG"));
        assertEquals(4, datamart(INVALID_OF_INSTANCE.replace("MAX", "SUM") + " AND c.tot_cnt = 5", "ADULT_I"));
    }

    @Test
    void evaluatesOneSystemOrNamedModels() throws Exception {
        assertEquals(0, launch("-system=SHOP"), log::toString);
        assertTrue(Files.exists(dir.resolve("out/report/facts/SHOP/BUYERS/f_dq_chck.csv")));
        assertFalse(Files.exists(dir.resolve("out/report/facts/CRM")));

        assertEquals(0, launch("CUST"), log::toString);
        assertEquals("2/5", allCount(CUST, "f_dq_chck.csv", "ADULT_I", "INVALID"));

        assertEquals(1, launch("-system=CRM", "NOPE"));
        assertTrue(log.toString().contains("Unknown model NOPE"), log::toString);
    }

    @Test
    void scanFindsConfigPlansAndTheirFiles() throws Exception {
        copyExample();
        DqdEvalLaunchModel model = new DqdEvalLaunchModel(dir.resolve("dqd.xml").toString(), dir.resolve("runtime.xml").toString(), null, new String[0]);
        String d = dir.toAbsolutePath() + "/";
        assertEquals(List.of(d + "countries.txt", d + "dqd.xml"), model.getLocalFiles().stream().filter(f -> !f.endsWith(".plan")).sorted().collect(Collectors.toList()));
        assertEquals(List.of(d + "buyers.plan", d + "output.plan", d + "source.plan"), model.getLocalFiles().stream().filter(f -> f.endsWith(".plan")).sorted().collect(Collectors.toList()));
        assertEquals(List.of(d + "data/customers.csv", d + "data/orders.csv"), model.getLocalInputs().stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of(d + "out/plan_records.csv", d + "out/records", d + "out/report"), model.getLocalOutputs().stream().sorted().collect(Collectors.toList()));
    }
}
