package com.garnolor.dqd.eval.rules.factory;

import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all rule factories.
 */
public abstract class DqdRuleFactoryBase<T extends IDqdRule.IDqdRuleInstance> implements IDqdRuleRuntimeFactory {
    /**
     * Rule instance configuration bean.
     */
    protected T ruleInstance;

    public DqdRuleFactoryBase(T ruleInstance) {
        this.ruleInstance = ruleInstance;
    }

    /**
     * Creates bindings for single entity rule input.
     * @param format  the format that knows the column bindings
     * @param mapping the mapping definition
     * @param inputColumns rule input columns
     * @return the created column bindings
     */
    protected DqdProcRecordFormat.ColumnBinding[] createBindings(DqdProcRecordFormat format, DqdRuleInstanceBeanBase.DqdColumnMappingBean[] mapping, DqdColumnBean[] inputColumns) {
        // Mappings are indexed by rule column name. If two mappings name the same rule column, the
        // later one wins.
        Map<String, DqdRuleInstanceBeanBase.DqdColumnMappingBean> mappingMap = new HashMap<>();
        for (DqdRuleInstanceBeanBase.DqdColumnMappingBean m : mapping) {
            mappingMap.put(m.getRuleColumn(), m);
        }

        // Bindings follow the order of inputColumns, not of mapping, so binding i belongs to the
        // i-th rule input column.
        DqdProcRecordFormat.ColumnBinding[] bindings = new DqdProcRecordFormat.ColumnBinding[inputColumns.length];
        for (int i = 0; i < inputColumns.length; i++) {
            // Every input column needs a mapping entry. Without one, m is null and the next line
            // throws NullPointerException.
            DqdRuleInstanceBeanBase.DqdColumnMappingBean m = mappingMap.get(inputColumns[i].getName());
            bindings[i] = format.createColumnBinding(m.getEntityColumn());
        }
        return bindings;
    }
}
