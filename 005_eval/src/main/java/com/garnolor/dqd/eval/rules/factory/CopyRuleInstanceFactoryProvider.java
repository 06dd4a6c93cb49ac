/*
 * Gives each record a rule result by reading one input column and turning its text into an integer
 * result code. The provider reports the rule instance class it handles and wraps each instance in
 * a factory. Given a record format, the factory resolves the result slot, the input column and the
 * result convertor once. The runtime then reuses those three objects for every record it
 * evaluates.
 */
package com.garnolor.dqd.eval.rules.factory;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.config.rules.model.CopyRule;
import com.garnolor.dqd.eval.rules.IDqdRecordRuleRuntime;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;

/**
 * Rule factory for copy rule instances.
 */
public class CopyRuleInstanceFactoryProvider implements IDqdRuleRuntimeFactoryProvider<CopyRule.CopyRuleInstance> {
    @Override
    public Class<CopyRule.CopyRuleInstance> supports() {
        return CopyRule.CopyRuleInstance.class;
    }

    @Override
    public IDqdRuleRuntimeFactory createFactory(CopyRule.CopyRuleInstance bean) {
        return new CopyRuleRuntimeFactory(bean);
    }

    private static class CopyRuleRuntimeFactory extends DqdRuleFactoryBase<CopyRule.CopyRuleInstance> {
        public CopyRuleRuntimeFactory(CopyRule.CopyRuleInstance ruleInstance) {
            super(ruleInstance);
        }

        @Override
        public IDqdRuleRuntimeBase createRuntime(DqdProcServices services, DqdProcRecordFormat format) {
            // The result slot, column and convertor are resolved here, once per runtime, so that
            // evaluate does no format lookups for each record.
            DqdProcRecordFormat.RuleBinding ruleBinding = format.createRuleBinding(ruleInstance);

            DqdProcRecordFormat.ColumnBinding columnBinding = format.createColumnBinding(ruleInstance.getInputColumn());
            IDqdRuleResultConvertor resultConvertor = format.getResultConvertor(ruleInstance);
            return new CopyRuleRuntime(ruleBinding, resultConvertor, columnBinding);
        }
    }

    private static class CopyRuleRuntime implements IDqdRecordRuleRuntime {
        private final DqdProcRecordFormat.RuleBinding ruleBinding;
        private final IDqdRuleResultConvertor resultConvertor;
        private final DqdProcRecordFormat.ColumnBinding columnBinding;

        public CopyRuleRuntime(DqdProcRecordFormat.RuleBinding ruleBinding, IDqdRuleResultConvertor resultConvertor, DqdProcRecordFormat.ColumnBinding columnBinding) {
            this.ruleBinding = ruleBinding;
            this.resultConvertor = resultConvertor;
            this.columnBinding = columnBinding;
        }

        @Override
        public void evaluate(IDqdProcRecord rec) {
            // The cast requires the bound column to hold a String or null; a value of any other
            // type throws ClassCastException here.
            String result = (String) columnBinding.getValue(rec);
            int res = resultConvertor.convert(result);
            // The converted code is the only output: no score and no explanation are recorded for
            // a copy rule.
            ruleBinding.setRuleResult(rec, res);
        }
    }
}
