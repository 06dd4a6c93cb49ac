/*
 * Builds runtimes for a collection of rule instances and keeps only those evaluating one record at
 * a time, so that evaluate can apply them all to a single record.
 */
package com.garnolor.dqd.eval.rules;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.eval.factory.IDqdEvalRuntimeFactory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents a set of runtimes for {@link IDqdRecordRuleRuntime}.
 */
public class DqdRecordRulesBundle
{
    private final IDqdRecordRuleRuntime[] runtimes;

    public DqdRecordRulesBundle(IDqdEvalRuntimeFactory factory, Collection<IDqdRule.IDqdRuleInstance> ruleInstances, DqdProcRecordFormat format) throws DqdConfigException
    {
        Collection<IDqdRecordRuleRuntime> rrrs = new ArrayList<>();
        for (IDqdRule.IDqdRuleInstance ri : ruleInstances)
        {
            // Every instance goes through the factory, so a rule that cannot be built raises
            // DqdConfigException even if its runtime would not be kept.
            IDqdRuleRuntimeBase rr = factory.createRuntime(ri, format);
            if (rr instanceof IDqdRecordRuleRuntime)
                rrrs.add((IDqdRecordRuleRuntime) rr);
            // flow rule runtimes are not kept in the bundle
            if (rr instanceof IDqdFlowRuleRuntime) ;
        }

        runtimes = rrrs.toArray(new IDqdRecordRuleRuntime[rrrs.size()]);
    }

    public void evaluate(IDqdProcRecord rec) throws DqdException
    {
        // Runtimes run in the order of the collection given to the constructor.
        for (IDqdRecordRuleRuntime rr : runtimes)
            rr.evaluate(rec);
    }
}
