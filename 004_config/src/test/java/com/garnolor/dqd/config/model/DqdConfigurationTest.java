/*
 * Tests that build a DqdConfiguration from the sample XML through BeanUtil and a collecting
 * validation context. The first test checks selected parts of the loaded model, and checks that
 * its XML output, read back, gives no errors and the same XML again. The other two alter one part
 * of a freshly read bean through errorsAfter and check the reported errors, given as path:code
 * strings, to show that bad input is reported through the context rather than thrown.
 */
package com.garnolor.dqd.config.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.beans.DqdEntityBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase;
import com.garnolor.dqd.config.core.ConfigValidationError;
import com.garnolor.dqd.config.core.DqdConfigValidationContextBase;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.rules.IDqdRuleConfiguration;
import com.garnolor.dqd.config.rules.beans.MultiEntityExpressionRuleBean;
import com.garnolor.dqd.config.rules.beans.SimpleExpressionRuleBean;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Loads the sample configuration as DqdConfigurationProvider does: XML, bean, then the model with a
 * validation context.
 */
class DqdConfigurationTest {

    /**
     * Relative path, so the tests must run with the module directory as the working directory.
     */
    static final File SAMPLE = new File("src/test/resources/sample/dqd-config.xml");

    static class TestContext extends DqdConfigValidationContextBase {
        /**
         * Returns null for every service class, so configuration built in these tests gets no
         * component services.
         */
        @Override
        public <T> T getComponentService(Class<T> serviceClass) {
            return null;
        }

        @Override
        public String getConfigFileName() {
            return SAMPLE.getPath();
        }
    }

    /**
     * Fills a new bean from the XML element, so each call gives an independent bean.
     */
    private static DqdConfigBean read(Element el) throws Exception {
        DqdConfigBean bean = new DqdConfigBean();
        BeanUtil.setUpBean(bean, el);
        return bean;
    }

    @Test
    void sampleLoadsWithoutErrorsAndRoundTrips() throws Exception {
        TestContext ctx = new TestContext();
        DqdConfiguration config = new DqdConfiguration(read(XmlDomUtil.createRootElement(SAMPLE)), ctx);
        // Compared with an empty list, so any error shows up in the failure message.
        assertEquals(List.of(), ctx.getErrors());

        IDqdConfiguration.IDqdSourceModel model = config.getSystemByCode("crm").getModelByCode("customers");
        DqdModelEntity customer = model.getCentralEntity();
        assertEquals("customer", customer.getName());
        assertEquals(4, customer.getRuleInstances().size());
        assertEquals(1, customer.getMultiEntityRuleInstances().size());
        assertEquals(customer, model.getEntityByName("account").getParentEntity());
        // List comparison, so the aggregations must come back in the sample's order.
        assertEquals(List.of("customer_quality", "identity", "finance"),
                model.getAggregations().stream().map(DqdAggregation::getCode).collect(Collectors.toList()));
        assertEquals(1, model.getActiveFilters().size());
        assertEquals("VALID", config.getMainDimension().getValidResult().getCode());
        assertEquals(2, config.getMasterEntities().size());

        // Round trip: the XML written from the loaded model must load again without errors and
        // reproduce the same text, so getAsXml has to be stable for equal input.
        String xml = config.getAsXml();
        TestContext ctx2 = new TestContext();
        DqdConfiguration again = new DqdConfiguration(read(XmlDomUtil.createRootElementFromString(xml)), ctx2);
        assertEquals(List.of(), ctx2.getErrors());
        assertEquals(xml, again.getAsXml());
    }

    /**
     * Reads the sample afresh on each call, so one case's change never leaks into the next. It
     * also asserts at least one error before formatting each error as path:code.
     */
    private static List<String> errorsAfter(Consumer<DqdConfigBean> change) throws Exception {
        DqdConfigBean bean = read(XmlDomUtil.createRootElement(SAMPLE));
        change.accept(bean);
        TestContext ctx = new TestContext();
        new DqdConfiguration(bean, ctx);
        assertTrue(ctx.hasErrors());
        return ctx.getErrors().stream().map(e -> e.getPath() + ":" + e.getCode()).collect(Collectors.toList());
    }

    /**
     * Linear search over the bean's rules; an unknown code throws IllegalArgumentException
     * carrying that code.
     */
    private static IDqdRuleConfiguration rule(DqdConfigBean bean, String code) {
        for (IDqdRuleConfiguration r : bean.getRules()) {
            if (r.getCode().equals(code)) {
                return r;
            }
        }
        throw new IllegalArgumentException(code);
    }

    /**
     * Relies on the sample order: first system, first model, first entity.
     */
    private static DqdEntityBean customer(DqdConfigBean bean) {
        return bean.getSystems()[0].getModels()[0].getEntities()[0];
    }

    @Test
    void errorsAreReportedWithTheirCodes() throws Exception {
        // Only containment is checked here, since a broken expression may bring further errors;
        // the equality checks below demand exactly one error.
        assertTrue(errorsAfter(b -> ((SimpleExpressionRuleBean) rule(b, "name_check")).setExpression("name =="))
                .contains("ruleLibrary.rules[name_check].expression:cannot_compile"));
        assertEquals(List.of("ruleLibrary.rules[credit_check].columnMapping.ruleColumn[credits]:miss"),
                errorsAfter(b -> customer(b).getRules()[2].getMapping()[0].setEntityColumn("credits")));
        assertEquals(List.of("ruleLibrary.rules[credit_check].columnMapping.ruleColumn[credits]:null"),
                errorsAfter(b -> customer(b).getRules()[2].getMapping()[0].setRuleColumn("credits")));
        assertEquals(List.of("ruleLibrary.rules[account_check].columnMapping.ruleColumn[saldo]:miss"),
                errorsAfter(b -> customer(b).getMultiEntityRules()[0].getMapping().getChildEntities()[0].getColumns()[0].setEntityColumn("saldo")));
        assertTrue(errorsAfter(b -> b.getDimensions()[1].setCode("validity"))
                .contains("ruleLibrary.dimensions[validity]:duplicate"));
        // Turning off the main flag of the first dimension is reported at the library level as
        // not_main.
        assertTrue(errorsAfter(b -> b.getDimensions()[0].setMainDimension(false)).contains("ruleLibrary:not_main"));
    }

    private static DqdEntityBean account(DqdConfigBean bean) {
        return bean.getSystems()[0].getModels()[0].getEntities()[1];
    }

    @Test
    void brokenStructuresAreReportedNotThrown() throws Exception {
        // an entity that is its own child: reported under the relationship, no endless recursion
        assertEquals(List.of("system[crm].models[customers].relationships[accounts].relationships[accounts]:two_parents"),
                errorsAfter(b -> account(b).setRelationships(customer(b).getRelationships())));
        // Uses containment, since losing the central entity may cause further errors.
        assertTrue(errorsAfter(b -> customer(b).setCentralEntity(false)).contains("system[crm].models[customers].centralEntity:missing"));
        // Emptying the first entity rule's mapping yields exactly one error, mapping_ambiguous,
        // under the rule's library path.
        assertEquals(List.of("ruleLibrary.rules[segment_copy]:mapping_ambiguous"),
                errorsAfter(b -> customer(b).getRules()[0].setMapping(new DqdRuleInstanceBeanBase.DqdColumnMappingBean[0])));
        assertEquals(List.of("ruleLibrary.rules[account_check].relationships[owner]:null"),
                errorsAfter(b -> customer(b).getMultiEntityRules()[0].getMapping().getChildEntities()[0].setRelationship("owner")));
        // Removing the child entity from the rule input leaves a count mismatch against the
        // instance's column mapping.
        assertTrue(errorsAfter(b -> ((MultiEntityExpressionRuleBean) rule(b, "account_check")).getInput().setChildEntity(null))
                .contains("ruleLibrary.rules[account_check].columnMapping:cnt_mismatch"));
        // two child columns mapped onto one rule column leave the other unmapped
        assertEquals(List.of("ruleLibrary.rules[account_check].columnMapping.ruleColumn[balance]:not_exists"),
                errorsAfter(b -> customer(b).getMultiEntityRules()[0].getMapping().getChildEntities()[0].getColumns()[1].setRuleColumn("balance")));
    }
}
