package com.garnolor.dqd.eval.rules.factory;

import com.garnolor.dqd.config.rules.IDqdRule;

/**
 * The provider that creates a rule factory for the corresponding rule instance configuration.
 */
public interface IDqdRuleRuntimeFactoryProvider<T extends IDqdRule.IDqdRuleInstance> {
    /**
     * The rule configuration bean class that the factory supports.
     * @return the rule configuration bean class.
     */
    Class<T> supports();

    /**
     * Creates rule factory for the rule configuration.
     * @param bean rule configuration
     * @return the rule factory
     */
    IDqdRuleRuntimeFactory createFactory(T bean);
}
