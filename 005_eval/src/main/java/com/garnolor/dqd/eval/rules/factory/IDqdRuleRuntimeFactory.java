package com.garnolor.dqd.eval.rules.factory;

import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;

/**
 * The rule factory that creates a rule based on the rule configuration and processing record format.
 */
public interface IDqdRuleRuntimeFactory extends IDqdRuntimeFactory {
    /**
     * Creates a runtime for the rule.
     * @param services the processing services.
     * @param format the processing record format.
     * @return rule runtime
     * @throws DqdConfigException in case of failure.
     */
    IDqdRuleRuntimeBase createRuntime(DqdProcServices services, DqdProcRecordFormat format) throws DqdConfigException;
}
