package com.garnolor.dqd.eval.rules;

import com.garnolor.dqd.commons.IDqdProcRecord;

/**
 * {@link IDqdRuleRuntimeBase Rule evaluator} that processes one record at once.
 *
 */
public interface IDqdRecordRuleRuntime extends IDqdRuleRuntimeBase
{
    /**
     * Evaluates the expression on one record. Assigns the rule result as well as aggregate result if appropriate.
     *
     * @param record the input record
     */
    void evaluate(IDqdProcRecord record);
}
