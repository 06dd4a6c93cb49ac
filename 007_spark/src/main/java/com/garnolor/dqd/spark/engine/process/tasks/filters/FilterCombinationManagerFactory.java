/*
 * Supplies a fresh manager on each call, which GenericFilterCombinationRunner does once per
 * partition, plus a shared helper that gets a rule instance's result counter factory from the
 * dimension factory registered for that rule's dimension.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.factory.DqdRuntimeFactory;
import com.garnolor.dqd.internal.factory.IDqdDimensionFactory;

public interface FilterCombinationManagerFactory {
    FilterCombinationManager newInstance();


    /**
     * The retrieved factory is cast to IDqdDimensionFactory, so a dimension whose adapted factory
     * is another type fails here with ClassCastException.
     */
    static IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory createResultsCounterFactory(IDqdRule.IDqdRuleInstance ruleInstance) {
        IDqdDimensionFactory factory = (IDqdDimensionFactory) DqdRuntimeFactory.retrieveAdaptedFactory(ruleInstance.getRule().getDimension());
        return factory.createResultsCounterFactory(ruleInstance);
    }
}
