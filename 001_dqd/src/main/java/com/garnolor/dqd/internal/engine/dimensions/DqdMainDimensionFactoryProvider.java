/*
 * Supplies per-rule counters, counter factories and result convertors for the main dimension,
 * which sorts records into valid and invalid. Unlike the generic provider, what it builds depends
 * on the rule instance. Counters take the rule's invalidity reasons, so invalid records can be
 * tallied per reason, together with the dimension's valid and invalid result definitions.
 * createFactory wraps the dimension bean, and the factory reads the rule's reasons each time it
 * creates a counter or counter factory. The convertor receives the rule instance itself.
 */
package com.garnolor.dqd.internal.engine.dimensions;

import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.dimensions.MainDimensionResultConvertor;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactoryProvider;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.dimensions.DqdMainDimension;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.factory.IDqdDimensionFactory;

import java.util.List;

/**
 * @see IDqdRuntimeFactoryProvider
 *
 */
public class DqdMainDimensionFactoryProvider implements IDqdRuntimeFactoryProvider<DqdMainDimension> {

    @Override
    public Class<DqdMainDimension> supports() {
        return DqdMainDimension.class;
    }

    @Override
    public IDqdRuntimeFactory createFactory(DqdMainDimension bean) {
        return new MainDimensionResultCounterFactory(bean);
    }

    private static class MainDimensionResultCounterFactory implements IDqdDimensionFactory {

        /**
         * Holds the valid and invalid result definitions that are shared by every rule this
         * factory serves.
         */
        private DqdMainDimension mainDimension;

        public MainDimensionResultCounterFactory(DqdMainDimension mainDimension) {
            this.mainDimension = mainDimension;
        }

        @Override
        public IDqdRuleResultsCounter createResultsCounter(IDqdRule.IDqdRuleInstance ruleInstance) {
            // The counter gets one reasons slot per invalidity reason of this rule, so it accepts
            // result codes from 0 up to the number of reasons.
            return new MainDimensionResultsCounter(ruleInstance.getRule().getInvalidityReasons(), mainDimension.getValidResult(), mainDimension.getInvalidResult());
        }

        @Override
        public IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory createResultsCounterFactory(IDqdRule.IDqdRuleInstance ruleInstance) {
            // Captures the reasons and both result definitions now, so counters created later by
            // the returned factory match this rule without needing the rule instance.
            return new MainDimensionResultsCounterFactory(ruleInstance.getRule().getInvalidityReasons(), mainDimension.getValidResult(), mainDimension.getInvalidResult());
        }

        @Override
        public IDqdRuleResultConvertor createResultConvertor(IDqdRule.IDqdRuleInstance ruleInstance) {
            // Unlike the counters, the convertor receives the whole rule instance instead of
            // values taken from it.
            return new MainDimensionResultConvertor(ruleInstance);
        }
    }

    private static class MainDimensionResultsCounterFactory implements IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory {

        /**
         * Kept by reference and shared by every counter created; order matters because counters
         * index reasons by position.
         */
        private final List<DqdInvalidityReason> invalidityReasons;
        private final IDqdDimension.DqdDimensionResult validResult;
        private final IDqdDimension.DqdDimensionResult invalidResult;

        public MainDimensionResultsCounterFactory(List<DqdInvalidityReason> invalidityReasons,
                IDqdDimension.DqdDimensionResult validResult, IDqdDimension.DqdDimensionResult invalidResult) {
            this.invalidityReasons = invalidityReasons;
            this.validResult = validResult;
            this.invalidResult = invalidResult;
        }

        @Override
        public IDqdRuleResultsCounter createResultsCounter() {
            return new MainDimensionResultsCounter(invalidityReasons, validResult, invalidResult);
        }

    }
}
