package com.garnolor.dqd.internal.factory;

import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;

/**
 * Factory interface for creation of all base services/utilities
 * for one dimension
 */
public interface IDqdDimensionFactory extends IDqdRuntimeFactory {

    /**
     * Creates sub-counter (sub - total for respective dimension should be total of sub-counts)
     *
     * @param ruleInstance rule instance for which the counter should be created
     * @return created counter
     */
    IDqdRuleResultsCounter createResultsCounter(final IDqdRule.IDqdRuleInstance ruleInstance);

    /**
     * Creates factory for per worker process counter instance creation
     *
     * @param ruleInstance rule instance for which the counter factory should be created
     * @return factory for per worker process counter instance
     */
    IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory createResultsCounterFactory(final IDqdRule.IDqdRuleInstance ruleInstance);

    /**
     * Retrieve a single row convertor for rule result processing
     *
     * @param ruleInstance rule instance for which convertor should be retrieved
     * @return single row convertor
     */
    IDqdRuleResultConvertor createResultConvertor(final IDqdRule.IDqdRuleInstance ruleInstance);
}
