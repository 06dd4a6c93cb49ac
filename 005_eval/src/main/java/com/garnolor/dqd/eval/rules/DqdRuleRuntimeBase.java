/*
 * Holds what a rule runtime needs to store a result: the binding to the record's result slot and
 * the convertor from textual results. Both are resolved once from the rule instance and format. It
 * also keeps the rule's default result and score for subclasses.
 */
package com.garnolor.dqd.eval.rules;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.rules.model.DqdRuleInstanceBase;

/**
 * Base for the {@link IDqdRecordRuleRuntime rule evaluators}.
 */
public abstract class DqdRuleRuntimeBase
{
    protected final DqdProcRecordFormat.RuleBinding ruleBinding;
    protected final IDqdRuleResultConvertor resultConvertor;
    protected final String defaultResult;
    protected final int defaultScore;

    protected DqdRuleRuntimeBase(DqdRuleInstanceBase ruleInstance, DqdProcRecordFormat format)
    {
        ruleBinding = format.createRuleBinding(ruleInstance);
        resultConvertor = format.getResultConvertor(ruleInstance);
        defaultResult = ruleInstance.getRule().getDefaultResult();
        defaultScore = ruleInstance.getRule().getDefaultScore();
    }

    /**
     * Converts the textual result to its numeric code and writes it into this rule's slot of the
     * record.
     */
    protected void assignResult(IDqdProcRecord record, String result)
    {
        int res = resultConvertor.convert(result);
        ruleBinding.setRuleResult(record, res);
    }
}
