/*
 * Creates a rule from its configuration for the given library, reporting problems through the
 * supplied validation context.
 */
package com.garnolor.dqd.config.rules;

import com.garnolor.dqd.config.core.IDqdConfigItem;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;

public interface IDqdRuleConfiguration extends IDqdConfigItem {

    IDqdRule create(DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext ctx);
}
