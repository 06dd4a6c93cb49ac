/*
 * Selects the rule instances of a record format whose rule is in a main dimension, and pairs each
 * with its rule binding and result convertor. Both checks on a record read the same rule result
 * through the binding, then hand it to the convertor to judge invalidity or to produce an
 * explanation code.
 */
package com.garnolor.dqd.internal.engine.process.dt;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts and checks values from rules belonging to main data dimensions.
 */
public class MainDimensionRuleResolver {
    private final int position;
    private final DqdProcRecordFormat.RuleBinding ruleBinding;
    private final IDqdRuleResultConvertor ruleResultConvertor;

    public MainDimensionRuleResolver(int position, DqdProcRecordFormat.RuleBinding ruleBinding, IDqdRuleResultConvertor ruleResultConvertor) {
        this.position = position;
        this.ruleBinding = ruleBinding;
        this.ruleResultConvertor = ruleResultConvertor;
    }

    public static MainDimensionRuleResolver[] buildResolvers(DqdProcRecordFormat recordFormat) {
        IDqdRule.IDqdRuleInstance[] ruleInstances = recordFormat.getRuleInstanceList();
        List<MainDimensionRuleResolver> mainDimRuleResolvers = new ArrayList<>();
        // idx counts every rule instance, not just main-dimension ones, so position is the index
        // into the full getRuleInstanceList array; for example, main rules at indices 0 and 2 get
        // positions 0 and 2, not 0 and 1.
        int idx = 0;
        for (IDqdRule.IDqdRuleInstance ri : ruleInstances) {
            if (ri.getRule().getDimension().isMainDimension()) {
                mainDimRuleResolvers.add(new MainDimensionRuleResolver(idx, recordFormat.createRuleBinding(ri), recordFormat.getResultConvertor(ri)));
            }
            idx++;
        }
        return mainDimRuleResolvers.toArray(new MainDimensionRuleResolver[mainDimRuleResolvers.size()]);
    }

    public boolean isInvalid(IDqdProcRecord record) {
        return ruleResultConvertor.isInvalid(ruleBinding.getRuleResult(record));
    }

    public String getExplCode(IDqdProcRecord record) {
        return ruleResultConvertor.convert(ruleBinding.getRuleResult(record));
    }

    public int getPosition() {
        return position;
    }
}
