package com.garnolor.dqd.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqd.commons.IDqdHasher;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.commons.io.DqdHybridHasher;
import com.garnolor.dqd.commons.parameters.DqdRuntimeParameters;
import com.garnolor.dqd.commons.process.DqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.core.DqdConfigValidationContextBase;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Evaluates the rules of a configuration in memory, as the local and the pipeline runs join
 * DqdEvaluation: records through the holders' writers, then processModel with a processing whose
 * hashers are DqdHybridHashers.
 */
class DqdEvaluationTest {

    static {
        // Read once by DqdRuntimeParameters: small sizes make the holders continue in their files
        // after 2 records and the join hash switch to the external table after 2 tuples.
        System.setProperty("dqd.io.storage.memSize", "2");
        System.setProperty("dqd.io.hash.memSize", "2");
        System.setProperty("dqd.rules.batchSize", "3");
    }

    static class Ctx extends DqdConfigValidationContextBase {
        @Override
        public <T> T getComponentService(Class<T> serviceClass) {
            return null;
        }

        @Override
        public String getConfigFileName() {
            return "dqd-config.xml";
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T noOp(Class<T> cls) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls},
                (proxy, m, args) -> m.getReturnType() == cls ? proxy : null);
    }

    /**
     * Stands in for the host's plan engine running plans/email_rule.plan: input column email,
     * output columns result (VALID or INVALID_EMAIL) and score (3).
     */
    static class EmailPlan implements IDqdPlanExecutorProvider {
        final StandardRecordFormat in = format("email", DataType.STRING);
        final StandardRecordFormat out = format("result", DataType.STRING, "score", DataType.INTEGER);

        static StandardRecordFormat format(Object... columns) {
            StandardRecordFormat f = new StandardRecordFormat();
            for (int i = 0; i < columns.length; i += 2) {
                f.addColumn(new ColumnInfo((DataType) columns[i + 1], (String) columns[i], AccessMode.RW));
            }
            f.lock();
            return f;
        }

        @Override
        public Map<String, IRecordFormat> getInputFormats() {
            return Map.of("in", in);
        }

        @Override
        public Map<String, IRecordFormat> getOutputFormats() {
            return Map.of("out", out);
        }

        @Override
        public IDqdPlanExecutor createExecutor() {
            return new IDqdPlanExecutor() {
                @Override
                public void run(Map<String, DqdPlanEndpoint<?>> inputs, Map<String, DqdPlanEndpoint<?>> outputs, Map<String, Object> variables) throws DqdException {
                    DqdPlanEndpoint<?> input = inputs.get("in");
                    DqdPlanEndpoint<?> output = outputs.get("out");
                    IDqdRecordHolder.IDqdRecordWriter writer = ((IDqdRecordHolder) output.getHolder()).createWriter();
                    for (IDqdProcRecord rec : ((IDqdRecordHolder) input.getHolder()).createReader()) {
                        IRecord planIn = in.createNewRecord();
                        input.getAssigner().assignInput(planIn, rec);
                        String email = (String) planIn.internalGet(0);
                        IRecord planOut = out.createNewRecord();
                        planOut.internalSet(0, email != null && email.contains("@") ? "VALID" : "INVALID_EMAIL");
                        planOut.internalSet(1, 3);
                        writer.addRecord(output.getAssigner().assignOutput(rec, planOut));
                    }
                    writer.close();
                }

                @Override
                public void dispose() {
                }
            };
        }
    }

    /** Runs the model over the given customers (id, name, email, country, segment, credit) and accounts
     * (id, customer_id, balance, status); one line per customer record read back. */
    static List<String> evaluate(Object[][] customers, Object[][] accounts) throws Exception {
        DqdConfigBean bean = new DqdConfigBean();
        BeanUtil.setUpBean(bean, XmlDomUtil.createRootElement(new File("src/test/resources/dqd-config.xml")));
        Ctx ctx = new Ctx();
        DqdConfiguration config = new DqdConfiguration(bean, ctx);
        assertEquals(List.of(), ctx.getErrors());
        IDqdConfiguration.IDqdSourceModel model = config.getSystemByCode("crm").getModelByCode("customers");

        DqdEvaluation eval = new DqdEvaluation(config, new DqdProcServices().addService(noOp(IProcessContext.class))
                .addService((IDqdPlanExecutorProviderFactory) (plan, persistence) -> new EmailPlan()));
        Map<DqdModelEntity, DqdProcRecordFormat> formats = eval.getModelEvaluation("customers").getFormats();
        DisposableHolder disposables = new DisposableHolder();
        try {
            write(eval, formats, model.getCentralEntity(), customers);
            write(eval, formats, model.getEntityByName("account"), accounts);
            eval.processModel("customers", new IDqdProcessing() {
                @Override
                public DqdProcRecordFormat getRecordFormat(DqdModelEntity entity) {
                    return formats.get(entity);
                }

                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public IDqdHasher<Object, IDqdProcRecord> createHasher(DqdModelEntity entity, ISerializer ser) throws DqdException {
                    return (IDqdHasher) new DqdHybridHasher(disposables, ser, formats.get(entity).getSerializer());
                }
            }, noOp(IDqdProcessingReporter.class));

            DqdProcRecordFormat format = formats.get(model.getCentralEntity());
            List<String> out = new ArrayList<>();
            for (IDqdProcRecord rec : ((IDqdRecordHolder) eval.getHolderProvider().getHolder(model.getCentralEntity())).createReader()) {
                StringBuilder sb = new StringBuilder();
                for (IDqdRule.IDqdRuleInstance ri : format.getRuleInstanceList()) {
                    sb.append(ri.getCode()).append('=').append(format.getResultConvertor(ri).convert(format.createRuleBinding(ri).getRuleResult(rec))).append(' ');
                }
                List<Object> children = new ArrayList<>();
                rec.getChildren(0).forEach(c -> children.add(c.getValue(0)));
                List<String> expl = new ArrayList<>();
                rec.getExplanations().forEach(e -> expl.add("<" + e + ">"));
                out.add(sb + rec.getValidRules() + "|" + rec.getInvalidRules() + " " + expl + " " + rec.getScore()
                        + " " + Arrays.toString(rec.getAggResults()) + " " + children);
            }
            return out;
        } finally {
            eval.dispose();
            disposables.disposeUndisposed();
        }
    }

    static void write(DqdEvaluation eval, Map<DqdModelEntity, DqdProcRecordFormat> formats, DqdModelEntity entity, Object[][] rows) throws Exception {
        IDqdRecordHolder.IDqdRecordWriter writer = ((IDqdRecordHolder) eval.getHolderProvider().getHolder(entity)).createWriter();
        for (Object[] row : rows) {
            writer.addRecord(new DqdProcRecord(formats.get(entity), row));
        }
        writer.close();
    }

    static BigDecimal dec(int v) {
        return BigDecimal.valueOf(v);
    }

    @Test
    void rulesJoinAndAggregations() throws Exception {
        assertEquals(2, DqdRuntimeParameters.DQD_IO_STORAGE_MEM_SIZE);
        // Customers 3 and 4 pass through the holder's file between tasks; the three keyed accounts
        // go to the external hash table, account 13 has no key and joins no customer.
        List<String> out = evaluate(new Object[][] {
                {2, "B", "bob", "DE", "CORPORATE", dec(20000)},
                {3, null, null, "CZ", "VIP", dec(-5)},
                {1, "Alice", "alice@example.com", "CZ", "RETAIL", dec(100)},
                {4, "Dora", "dora@example.com", "CZ", "RETAIL", null}
        }, new Object[][] {
                {10, 1, dec(50), "OPEN"},
                {11, 1, dec(-20), "CLOSED"},
                {12, 3, dec(-100), "OPEN"},
                {13, null, dec(10), "OPEN"}
        });
        assertEquals(List.of(
                "segment=CORPORATE name=SHORT credit=HIGH email=INVALID_EMAIL accounts=NO_ACCOUNT |Segment;Name;Credit;E-mail [<Credit:HIGH>, <E-mail:INVALID_EMAIL>] 8 [false, false, false] []",
                "segment=__RESULT_UNKNOWN__ name=MISSING credit=NEGATIVE email=INVALID_EMAIL accounts=OVERDRAWN |Segment;Name;Credit;E-mail [<Credit:NEGATIVE>, <E-mail:INVALID_EMAIL>] 13 [false, false, false] [12]",
                "segment=RETAIL name=VALID credit=VALID email=VALID accounts=VALID Segment;Name;Credit;E-mail| [] 0 [true, true, true] [10, 11]",
                "segment=RETAIL name=VALID credit=OTHER email=VALID accounts=NO_ACCOUNT Segment;Name;E-mail|Credit [<Credit:OTHER>] 1 [false, true, false] []"), out);
    }

    @Test
    void entityWithoutRecordsAndUnconvertibleValue() throws Exception {
        assertEquals(List.of("segment=RETAIL name=VALID credit=VALID email=VALID accounts=NO_ACCOUNT Segment;Name;Credit;E-mail| [] 0 [false, true, false] []"),
                evaluate(new Object[][] {{1, "Alice", "alice@example.com", "CZ", "RETAIL", dec(100)}}, new Object[0][]));
        assertEquals(List.of(), evaluate(new Object[0][], new Object[][] {{10, 1, dec(50), "OPEN"}}));
        // The copy rule takes the segment code as text; a number in the column stops the run.
        assertThrows(ClassCastException.class, () -> evaluate(new Object[][] {{1, "Alice", "alice@example.com", "CZ", 7, dec(100)}}, new Object[0][]));
    }
}
