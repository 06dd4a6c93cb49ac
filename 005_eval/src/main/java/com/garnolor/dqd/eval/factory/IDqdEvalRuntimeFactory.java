/*
 * Creates the runtime for one rule instance bean against a record format, signalling configuration
 * problems through DqdConfigException.
 */
package com.garnolor.dqd.eval.factory;

import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;

public interface IDqdEvalRuntimeFactory {
    <T extends IDqdRule.IDqdRuleInstance>
    IDqdRuleRuntimeBase createRuntime(T bean, DqdProcRecordFormat format) throws DqdConfigException;
}
