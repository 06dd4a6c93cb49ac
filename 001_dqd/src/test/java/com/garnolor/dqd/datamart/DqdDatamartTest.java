/*
 * Exercises the datamart end to end on a fresh in-memory H2 database for each test, created under
 * a new name by openDatabase. Tests call createDatamart first. They then deploy a configuration
 * parsed from the shared sample XML, which is often edited by string replacement. Next they write
 * processings whose inputs are built by fake, a dynamic-proxy helper. While a processing is
 * written, the combination fakes store their generated ids in the combinations map by country, and
 * later writes and drill-through reads look them up there. Results are checked with count and sum,
 * which run plain SQL on the same data source.
 */
package com.garnolor.dqd.datamart;

import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.core.persistence.v2.AtaDbOrderBy;
import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.DatabaseDriver;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.exceptions.DqdDatamartVersionValidationException;
import com.garnolor.dqd.commons.exceptions.DqdProcessingNotFoundException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;
import com.garnolor.dqd.datamart.db.DqdDbLayer;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidator;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidatorFactory;
import com.garnolor.dqd.datamart.filters.DimCombIdWrapper;
import com.garnolor.dqd.internal.engine.DqdSimpleContext;
import com.garnolor.dqd.internal.engine.config.DqdConfigDiffUtil;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The datamart jobs on an in-memory H2 database with the table prefix "dq_", through the layer,
 * the datamart and the version validator as the engine and the REST service use them.
 */
class DqdDatamartTest {

    /**
     * Static so it keeps counting across test instances. Each test gets its own database name,
     * datamart1, datamart2 and so on, and shares no data with the others.
     */
    private static int databases;

    /**
     * One context is shared by the validators, the layer and the configuration provider.
     */
    private final IDqdContext ctx = new DqdSimpleContext();
    private IDataSource dataSource;
    /**
     * Set only by createDatamart, so every test that uses layer or datamart must call it first.
     */
    private AtaDbLayer layer;
    private DqdDatamart datamart;
    /** Filter combination ids of the last written processing by country. */
    private final Map<String, Long> combinations = new HashMap<>();

    @BeforeEach
    void openDatabase() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after each connection closes. count
        // and sum open and close a connection per query and would otherwise see an empty database.
        dataSource = DataSourceImpl.create(new DataSourceConfiguration("org.h2.Driver", null,
                "jdbc:h2:mem:datamart" + (++databases) + ";DB_CLOSE_DELAY=-1", "sa", ""), new DatabaseDriver("org.h2.Driver"));
    }

    @Test
    void createsDatamartWithVersion() throws Exception {
        // The validator is created on the untouched database, so it reports an empty schema until
        // createDatamart runs.
        DqdDatamartVersionValidator validator = DqdDatamartVersionValidatorFactory.create(dataSource, "dq_", ctx);
        assertTrue(validator.isSchemaEmpty());
        createDatamart();
        assertFalse(validator.isSchemaEmpty());
        // 30 datamart tables and the version table
        assertEquals(31, count("INFORMATION_SCHEMA.TABLES", "TABLE_NAME LIKE 'DQ\\_%'"));
        // The stored version is compared in short form with the version the code expects.
        assertEquals(DqdDatamartVersionValidator.getNonDevActualVersion().toShortVersionString(),
                validator.getDatamartVersion(false).toShortVersionString());
        // This validator is disposed by hand; createDatamart disposes its own in a finally block.
        validator.dispose();
    }

    @Test
    void writesLoadsAndChangesConfiguration() throws Exception {
        createDatamart();
        String xml = sample();
        // deploy writes the configuration and assigns datamart ids to its rules, instances,
        // columns, aggregations and filters, which the checks below compare.
        DqdConfiguration written = deploy(xml);
        DqdConfiguration loaded = datamart.loadConfig(ctx);
        assertNotNull(datamart.loadConfigBean());
        // The loaded configuration must give back the same XML and, through ids, the same datamart
        // ids by code.
        assertEquals(written.getAsXml(), loaded.getAsXml());
        assertEquals(written.getId(), loaded.getId());
        assertEquals(ids(written), ids(loaded));
        // A processing is written before the change so that stored filter combinations exist.
        // alterFilters must later extend them, which the check that 2 rows carry '#ALL#' relies
        // on.
        writeProcessing(written, 1, "CZ", "DE");

        // The edits remove the CopyRuleBean rule and the instance coded segment, add the rule
        // country_check and add a Segment filter. The rule insertion matches the sample's exact
        // line break and indentation between the rules and systems tags; if they differ, no rule
        // is added.
        String changedXml = xml.replaceFirst("<rule class=\"[\\w.]+CopyRuleBean\"[^>]*/>", "")
                .replaceFirst("(?s)<instance code=\"segment\".*?</instance>", "")
                .replace("  </rules>\n  <systems>", "<rule class=\"com.garnolor.dqd.config.rules.beans.SimpleExpressionRuleBean\""
                        + " code=\"country_check\" name=\"Country\" dimension=\"validity\"><expression>country == null ? 'OTHER' : 'VALID'"
                        + "</expression><input><column name=\"country\" type=\"STRING\"/></input><invalidityReasons>"
                        + "<reason code=\"OTHER\" name=\"Other\"/></invalidityReasons></rule></rules><systems>")
                .replace("<filter name=\"Country\" columnName=\"country\"/>",
                        "<filter name=\"Country\" columnName=\"country\"/><filter name=\"Segment\" columnName=\"segment\"/>");
        // the added rule is not in the datamart yet
        assertThrows(DqdDatamartException.class, () -> datamart.linkConfiguration(configuration(changedXml), ctx));
        // A fresh configuration is parsed from the same XML for the write below.
        DqdConfiguration changed = configuration(changedXml);
        // Order matters: writeConfig runs first, then the drill-through and filter changes
        // computed against the previously written configuration, which still holds the old ids.
        datamart.writeConfig(changed);
        datamart.alterDrillThrough(DqdConfigDiffUtil.compareDrillThrough(written, changed).getDifferences());
        datamart.alterFilters(changed, DqdConfigDiffUtil.compareFilterConfig(written, changed).getDifferences());

        // The replaced configuration stays in the table in the ARCHIVED state.
        assertEquals(1, count("DQ_D_CFG", "cfg_state = 'ARCHIVED'"));
        // The removed rule and instance are kept as inactive rows rather than deleted.
        assertEquals(1, count("DQ_D_DQ_CHCK", "dq_chck_cd = 'segment_copy' AND NOT is_active"));
        assertEquals(1, count("DQ_D_DQ_CHCK_INSTC", "dq_chck_instc_cd = 'segment' AND NOT is_active"));
        assertEquals(1, count("DQ_D_DQ_CHCK", "dq_chck_cd = 'country_check' AND is_active"));
        assertEquals(ids(changed), ids(datamart.loadConfig(ctx)));
        // get() throws NoSuchElementException if the Segment filter is not active in the changed
        // model.
        DqdFilter segment = model(changed).getActiveFilters().stream().filter(f -> f.getName().equals("Segment")).findFirst().get();
        // the stored combinations got the new filter column, set to all values
        assertEquals(2, count("DQ_T_F_DIM_" + model(changed).getId(), "fil_" + segment.getFilterId() + " = '#ALL#'"));
    }

    @Test
    void removesModelWithoutAggregations() throws Exception {
        createDatamart();
        String xml = sample();
        // Copies the customers model block, renames it to prospects and strips its aggregations.
        // The greedy (?s) pattern removes everything from the first opening aggregations tag to
        // the last closing one in the copied block.
        String prospects = xml.substring(xml.indexOf("<model code="), xml.indexOf("</models>")).replace("customers", "prospects")
                .replaceFirst("(?s)<aggregations>.*</aggregations>", "");
        deploy(xml.replace("</models>", prospects + "</models>"));
        assertEquals(1, count("DQ_BM_MODEL", "model_cd = 'prospects'"));
        // Rewriting the configuration without prospects deletes that model's row outright, while
        // customers keeps its row.
        datamart.writeConfig(configuration(xml));
        assertEquals(0, count("DQ_BM_MODEL", "model_cd = 'prospects'"));
        assertEquals(1, count("DQ_BM_MODEL", "model_cd = 'customers'"));
    }

    @Test
    void writesListsAndReadsProcessings() throws Exception {
        createDatamart();
        DqdConfiguration cfg = deploy(sample());
        IDqdConfiguration.IDqdSourceModel model = model(cfg);
        // Days 1 and 2 give increasing effective dates. The second processing lists the same two
        // countries in the other order and so reuses both combinations.
        long first = writeProcessing(cfg, 1, "CZ", "DE");
        long second = writeProcessing(cfg, 2, "DE", "CZ");

        // An empty criteria map selects every processing; the descending timestamp order puts day
        // 2 before day 1.
        List<Long> listed = datamart.computeInTransaction(t -> t.getFactProcesssingDao()
                .find(Collections.emptyMap(), new AtaDbOrderBy("prcsng_tmstp", AtaDbOrderBy.AtaDbSortType.DESC))
                .stream().map(DqdFactProcessingDaoBean::getId).collect(Collectors.toList()));
        assertEquals(List.of(second, first), listed);
        // Both runs used CZ and DE, so the model's combination table holds exactly those 2 rows,
        // both active.
        assertEquals(2, count("DQ_T_F_DIM_" + model.getId(), "is_active"));
        // 2 combinations x 5 rule instances x 2 results of the rule's dimension
        assertEquals(20, count("DQ_F_DQ_CHCK", "prcsng_id = " + second));
        // 7 records of the first result per combination times 2 combinations gives 14 for the name
        // instance.
        assertEquals(14, sum("SUM(rslt_cnt)", "DQ_F_DQ_CHCK", "prcsng_id = " + second + " AND dq_chck_instc_id = "
                + instance(cfg, "name").getId() + " AND dq_rslt_id = " + cfg.getMainDimension().getValidResult().getId()));
        // one reason of each invalid result of the 4 main dimension rules
        assertEquals(24, sum("SUM(cnt)", "DQ_F_DQ_CHCK_EXPL", "prcsng_id = " + second));
        // valid and invalid rows of 3 aggregations in 2 combinations
        assertEquals(12, count("DQ_F_DQ_AGRG", "prcsng_id = " + second));
        // 2 invalid records per aggregation times 3 aggregations times 2 combinations gives 12.
        assertEquals(12, sum("SUM(rslt_cnt)", "DQ_F_DQ_AGRG", "prcsng_id = " + second + " AND dq_rslt_id = "
                + cfg.getMainDimension().getInvalidResult().getId()));

        Long riId = instance(cfg, "name").getId();
        // The second processing listed DE first, so writeProcessing attached its single
        // drill-through record to the DE combination.
        List<DqdDtRecord> records = datamart.computeInTransaction(t -> t.createDrillThroughReader(model)
                .findForRule(new DimCombIdWrapper(combinations.get("DE")), riId));
        assertEquals(1, records.size());
        // Index 1 is the name value passed to writeRecord.
        assertEquals("Ann", records.get(0).getValues()[1]);
        // The first child row of the first child group keeps its fourth value, OPEN, as written.
        assertEquals("OPEN", records.get(0).getChildren()[0][0].getValues()[3]);
        // writeProcessing links record 1 to the model's first aggregation, so this lookup finds
        // it.
        Long aggId = model.getAggregations().get(0).getId();
        assertEquals(1, datamart.computeInTransaction(t -> t.createDrillThroughReader(model)
                .findForAggregation(new DimCombIdWrapper(combinations.get("DE")), aggId)).size());
    }

    @Test
    void writesDrillThroughOfEntityWithoutRelationships() throws Exception {
        createDatamart();
        // Removes the multi-entity rules, relationships, the account entity and its rule
        // reference, leaving records of the central entity only.
        DqdConfiguration cfg = deploy(sample().replaceFirst("(?s)<multiEntityRules>.*?</multiEntityRules>", "")
                .replaceFirst("(?s)<relationships>.*?</relationships>", "")
                .replaceFirst("(?s)<entity name=\"account\">.*?</entity>", "")
                .replace("<rule ruleInstance=\"accounts\"/>", ""));
        writeProcessing(cfg, 1, "CZ");
        List<DqdDtRecord> records = datamart.computeInTransaction(t -> t.createDrillThroughReader(model(cfg))
                .findForRule(new DimCombIdWrapper(combinations.get("CZ")), instance(cfg, "name").getId()));
        assertEquals("ann@example.com", records.get(0).getValues()[2]);
        // With no related entities the record comes back with null children, not an empty array.
        assertNull(records.get(0).getChildren());
    }

    @Test
    void deletesProcessing() throws Exception {
        createDatamart();
        DqdConfiguration cfg = deploy(sample());
        // Each model has its own combination table named by the model's datamart id.
        String combinationTable = "DQ_T_F_DIM_" + model(cfg).getId();
        long first = writeProcessing(cfg, 1, "CZ", "DE");
        long second = writeProcessing(cfg, 2, "CZ", "AT");
        // DE is missing from the second run, so its combination is the one row marked inactive.
        assertEquals(1, count(combinationTable, "NOT is_active"));

        datamart.deleteProcessing(second, cfg);
        assertEquals(0, count("DQ_F_PRCSNG", "prcsng_id = " + second));
        assertEquals(0, count("DQ_F_DQ_CHCK", "prcsng_id = " + second));
        assertEquals(0, count("DQ_F_DQ_CHCK_EXPL", "prcsng_id = " + second));
        assertEquals(0, count("DQ_F_DQ_AGRG", "prcsng_id = " + second));
        // 2 combinations times 5 rule instances times 2 results gives the 20 rows of the first
        // run, which survive the delete.
        assertEquals(20, count("DQ_F_DQ_CHCK", "prcsng_id = " + first));
        assertEquals(0, count("DQ_DT_D_" + model(cfg).getId(), "1=1"));
        // the combinations of the first processing are active again, the one of the second only is gone
        assertEquals(2, count(combinationTable, "is_active"));
        // CZ and DE remain; the AT row, used only by the deleted run, is removed.
        assertEquals(2, count(combinationTable, "1=1"));

        // A second delete of the same id finds no processing and throws.
        assertThrows(DqdProcessingNotFoundException.class, () -> datamart.deleteProcessing(second, cfg));
    }

    @Test
    void validatesClearsAndDeletesVersionedDatamart() throws Exception {
        createDatamart();
        DqdDatamartVersionValidator validator = DqdDatamartVersionValidatorFactory.create(dataSource, "dq_", ctx);
        VersionInfo current = DqdDatamartVersionValidator.getNonDevActualVersion();
        // A freshly created datamart passes validation.
        validator.validate(false);
        validator.clearVersionTable();
        // With only the older version recorded, validation must fail.
        validator.addVersion(new VersionInfo("11.0.0"), "older datamart", true);
        assertThrows(DqdDatamartVersionValidationException.class, () -> validator.validate(false));

        // Deploying first gives clearDatamart stored configuration and a combination table to
        // remove.
        deploy(sample());
        // Order matters: the version table is reset to the current version before clearing, and
        // finishVersionUpgrade runs after it; validation then passes again.
        validator.clearVersionTable();
        validator.addVersion(current, "cleared", false);
        datamart.clearDatamart();
        validator.finishVersionUpgrade(current);
        validator.validate(false);
        assertNull(datamart.loadConfigBean());
        // In the Java string each \\_ becomes \_ in SQL, which escapes the underscore wildcard so
        // that only names starting with DQ_T_F_DIM_ match. No such table remains after clearing.
        assertEquals(0, count("INFORMATION_SCHEMA.TABLES", "TABLE_NAME LIKE 'DQ\\_T\\_F\\_DIM\\_%'"));

        validator.deleteVersionTable();
        datamart.deleteDatamartTables();
        // With both the version table and the datamart tables gone, the schema counts as empty
        // again.
        assertTrue(validator.isSchemaEmpty());
        // datamart tables without a version table are taken for an old datamart
        new DqdDatamart(layer);
        // validate(true) throws instead of setting up the datamart, because the tables exist
        // without a version table.
        assertThrows(DqdDatamartVersionValidationException.class, () -> validator.validate(true));
        validator.dispose();
    }

    /**
     * Validation runs with its own validator, which is disposed even when validate throws. The
     * layer and the datamart are built afterwards on the same data source with the same prefix.
     */
    private void createDatamart() throws Exception {
        DqdDatamartVersionValidator validator = DqdDatamartVersionValidatorFactory.create(dataSource, "dq_", ctx);
        try {
            validator.validate(true);
        } finally {
            validator.dispose();
        }
        layer = DqdDbLayer.createDbLayer(dataSource, "dq_", ctx);
        datamart = new DqdDatamart(layer);
    }

    /**
     * The sample configuration of 004_config's tests.
     */
    private static String sample() throws Exception {
        // The path is relative to the working directory, so the test must run from the 001_dqd
        // module directory.
        return Files.readString(Path.of("../004_config/src/test/resources/sample/dqd-config.xml"));
    }

    private DqdConfiguration configuration(String xml) throws Exception {
        DqdConfigBean bean = new DqdConfigBean();
        BeanUtil.setUpBean(bean, XmlDomUtil.createRootElementFromString(xml));
        // Each call returns a new configuration object, parsed anew from the XML.
        return DqdConfigurationProvider.provideConfiguration(bean, ctx);
    }

    /**
     * First deployment as the engine does it.
     */
    private DqdConfiguration deploy(String xml) throws Exception {
        // The first write happens before the drill-through and filter setup, and the three steps
        // run in this order.
        DqdConfiguration cfg = configuration(xml);
        datamart.writeConfig(cfg);
        datamart.initDrillThrough(cfg);
        datamart.initFilters(cfg);
        return cfg;
    }

    private static IDqdConfiguration.IDqdSourceModel model(IDqdConfiguration cfg) {
        // Assumes the sample lists the customers model first in the first system.
        return cfg.getSystems().get(0).getModels().get(0);
    }

    private static IDqdRule.IDqdRuleInstance instance(IDqdConfiguration cfg, String code) {
        // get() throws NoSuchElementException when no rule instance of the central entity has the
        // code.
        return model(cfg).getCentralEntity().getAllRuleInstances().stream().filter(r -> r.getCode().equals(code)).findFirst().get();
    }

    /**
     * Datamart ids of rules, rule instances, columns, aggregations and filters by code.
     */
    private static Map<String, Long> ids(IDqdConfiguration cfg) {
        // Key prefixes keep different kinds apart, so a rule and an instance sharing a code do not
        // overwrite each other.
        Map<String, Long> ids = new LinkedHashMap<>();
        cfg.getRules().forEach(r -> ids.put("rule " + r.getCode(), r.getId()));
        model(cfg).getCentralEntity().getAllRuleInstances().forEach(r -> ids.put("instance " + r.getCode(), r.getId()));
        model(cfg).getEntities().forEach(e -> e.getColumns().forEach(c -> ids.put(e.getName() + "." + c.getName(), c.getId())));
        model(cfg).getAggregations().forEach(a -> ids.put("aggregation " + a.getCode(), a.getId()));
        model(cfg).getActiveFilters().forEach(f -> ids.put("filter " + f.getName(), f.getFilterId()));
        ids.put("model", model(cfg).getId());
        return ids;
    }

    /**
     * Writes a processing of the given day with one filter combination per country: each rule
     * instance has 7 records of its dimension's first result and 3 of the second (3 of the first
     * invalidity reason), each aggregation 8 valid and 2 invalid records; one drill-through record.
     */
    private long writeProcessing(DqdConfiguration cfg, int day, String... countries) throws Exception {
        IDqdConfiguration.IDqdSourceModel model = model(cfg);
        // The format fixes the order of rule instances and aggregations, and the loops below
        // follow its lists.
        DqdProcRecordFormat format = new DqdProcRecordFormat(model.getCentralEntity(), model.getAggregations());
        // Arrays use identity equality, so each country becomes a separate key even if repeated;
        // the linked map keeps the countries in argument order.
        Map<Object[], IDqdFilterCombination> all = new LinkedHashMap<>();
        for (String country : countries) {
            List<IDqdRuleResultsCounter> counters = new ArrayList<>();
            for (IDqdRule.IDqdRuleInstance ri : format.getRuleInstanceList()) {
                List<IDqdDimension.DqdDimensionResult> results = ri.getRule().getDimension().getResults();
                List<DqdInvalidityReason> reasons = ri.getRule().getInvalidityReasons();
                // Rules without invalidity reasons get an empty array. Otherwise the reason result
                // reports 3 for the first reason, matching the second result's count.
                Object irs = reasons.isEmpty() ? new IDqdRuleResultsCounter.IDqdInvalidityReasonResult[0]
                        : new IDqdRuleResultsCounter.IDqdInvalidityReasonResult[] {
                            fake(IDqdRuleResultsCounter.IDqdInvalidityReasonResult.class, "getInvalidityReason", reasons.get(0), "getCount", 3L)};
                // Two results of 7 and 3 out of 10 are given, so every rule's dimension must have
                // at least two results or results.get(1) throws.
                counters.add(fake(IDqdRuleResultsCounter.class, "getResults", new IDqdRuleResultsCounter.IDqdRuleResult[] {
                    fake(IDqdRuleResultsCounter.IDqdRuleResult.class, "getDimensionResult", results.get(0), "getCount", 7L, "getTotal", 10L,
                            "getInvalidityReasonsResults", new IDqdRuleResultsCounter.IDqdInvalidityReasonResult[0]),
                    fake(IDqdRuleResultsCounter.IDqdRuleResult.class, "getDimensionResult", results.get(1), "getCount", 3L, "getTotal", 10L,
                            "getInvalidityReasonsResults", irs)}));
            }
            List<IDqdFilterCombination.IDqdAggregationResults> aggregations = new ArrayList<>();
            // One result of 8 valid and 2 invalid records is added per aggregation; the loop
            // variable only counts.
            for (DqdAggregation ignored : format.getAggregationList()) {
                aggregations.add(fake(IDqdFilterCombination.IDqdAggregationResults.class, "getValid", 8L, "getInvalid", 2L));
            }
            // The country under setId is the key under which the fake stores the id that the
            // writer assigns to this combination.
            all.put(new Object[] {country}, fake(IDqdFilterCombination.class,
                    "getRuleResultsCounters", counters.toArray(new IDqdRuleResultsCounter[0]),
                    "getAggregationResults", aggregations.toArray(new IDqdFilterCombination.IDqdAggregationResults[0]),
                    "setId", country));
        }
        // day times 86,400,000 milliseconds sets the effective date to that many whole days after
        // the epoch, so a larger day is later.
        IDqdRunnableProcessing processing = fake(IDqdRunnableProcessing.class, "getRecordFormat", format,
                "getFilterCombinations", fake(IDqdFilterCombinationMap.class, "getAll", all),
                "getEffectiveDate", new Date(day * 86_400_000L));

        // The transaction is prepared for the system and the processing written before the
        // drill-through writer is created and the whole is committed.
        DqdWriteProcessingTransaction transaction = datamart.createWriteProcessingTransaction();
        transaction.prepare(processing, cfg.getSystems().get(0));
        transaction.writeProcessing(processing, model, cfg.getMainDimension(), null);
        IDqdDrillThroughWriter writer = transaction.createDrillThroughWriter(model);
        writer.writeRecord(1, new DqdDtRecord(new Object[] {1, "Ann", "ann@example.com", countries[0], "RETAIL", new BigDecimal("10.5")},
                new DqdDtRecord[][] {{new DqdDtRecord(new Object[] {7, 1, new BigDecimal("3.25"), "OPEN"}, new DqdDtRecord[0][])}}));
        // combinations already holds the id here, because writeProcessing called setId on the
        // combination fakes; without that the id passed would be null.
        writer.writeRelationRule(1, combinations.get(countries[0]), instance(cfg, "name").getId(), "VALID");
        writer.writeRelationAgg(1, combinations.get(countries[0]), model.getAggregations().get(0).getId());
        transaction.commit();
        // Returns the id of the processing just committed, read back as the last one of the
        // system.
        return datamart.computeInTransaction(t -> t.getFactProcesssingDao().findLastForSystem(cfg.getSystems().get(0).getId())).getId();
    }

    /**
     * An implementation answering the named methods with the given values; "setId" keeps the id in
     * {@link #combinations} under the given key.
     */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type, Object... answers) {
        // Answers come in name-value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        Map<String, Object> byName = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            byName.put((String) answers[i], answers[i + 1]);
        }
        // Every call reaches this handler, including hashCode and equals. A method without an
        // answer returns null, which for a primitive return type makes the proxy throw
        // NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("setId")) {
                // args[0] must be a Long, otherwise the cast throws ClassCastException.
                combinations.put((String) byName.get("setId"), (Long) args[0]);
            }
            return byName.get(method.getName());
        });
    }

    /**
     * COUNT(*) makes sum return the number of matching rows.
     */
    private long count(String table, String condition) throws Exception {
        return sum("COUNT(*)", table, condition);
    }

    /**
     * Opens a new connection for each query and closes it with the statement and result set. The
     * aggregate always gives one row, and a SUM over no rows is SQL NULL, which getLong returns as
     * 0.
     */
    private long sum(String expression, String table, String condition) throws Exception {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT " + expression + " FROM " + table + " WHERE " + condition)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
