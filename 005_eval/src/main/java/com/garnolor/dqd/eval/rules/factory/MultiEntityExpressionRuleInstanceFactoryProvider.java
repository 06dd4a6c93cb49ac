/*
 * Evaluates a rule over a parent record together with the child records reached through a
 * relationship. The factory binds parent inputs with the shared helper. It binds child inputs
 * either to child entity columns or to a rule result stored on the child, read through
 * DqdEntityRuleResultBinding. At evaluation every child is wrapped as an expression object, and an
 * optional selection picks one best child that goes into argument slot 1. Aggregate expressions
 * are reset, fed each child and computed before they are tested against the parent. The first
 * expression yielding TRUE sets the result, otherwise the default result applies; no scores or
 * explanations are recorded.
 */
package com.garnolor.dqd.eval.rules.factory;

import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IGeneralAggregateExpression;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqd.commons.IDqdProcBinding;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdMultiEntityRuleInstanceBean;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.model.DqdRelationship;
import com.garnolor.dqd.config.rules.DqdObjectFormat;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.beans.DqdResultExpressionCaseBean;
import com.garnolor.dqd.config.rules.beans.MultiEntityExpressionRuleBean;
import com.garnolor.dqd.config.rules.model.DqdRuleInstanceBase;
import com.garnolor.dqd.config.rules.model.MultiEntityExpressionRule;
import com.garnolor.dqd.eval.rules.DqdObjectFormatWrapper;
import com.garnolor.dqd.eval.rules.DqdRuleRuntimeBase;
import com.garnolor.dqd.eval.rules.IDqdRecordRuleRuntime;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory for multi-entity expression rules.
 */
public class MultiEntityExpressionRuleInstanceFactoryProvider implements IDqdRuleRuntimeFactoryProvider<MultiEntityExpressionRule.MultiEntityExpressionRuleInstance> {
    @Override
    public Class<MultiEntityExpressionRule.MultiEntityExpressionRuleInstance> supports() {
        return MultiEntityExpressionRule.MultiEntityExpressionRuleInstance.class;
    }

    @Override
    public IDqdRuleRuntimeFactory createFactory(MultiEntityExpressionRule.MultiEntityExpressionRuleInstance bean) {
        return new MultiEntityExpressionRuleRuntimeFactory(bean);
    }

    private static class MultiEntityExpressionRuleRuntimeFactory extends DqdRuleFactoryBase<MultiEntityExpressionRule.MultiEntityExpressionRuleInstance> {
        public MultiEntityExpressionRuleRuntimeFactory(MultiEntityExpressionRule.MultiEntityExpressionRuleInstance expressionRuleInstance) {
            super(expressionRuleInstance);
        }

        @Override
        public IDqdRuleRuntimeBase createRuntime(DqdProcServices services, DqdProcRecordFormat format) {
            MultiEntityExpressionRuleBean.DqdMultiEntityRuleInputBean input = ruleInstance.getInput();
            // Parent inputs are bound against this rule's own format, using the single-entity
            // helper from the base class.
            DqdProcRecordFormat.ColumnBinding[] parentEntityBindings = createBindings(format, ruleInstance.getParentColumnMappingBean(), input.getColumns());
            // Child bindings are built against the child format that the parent format returns for
            // the relationship, so they read child records, not the parent.
            IDqdProcBinding[] childEntityBindings = createBindings(format.getChildFormat(ruleInstance.getChildRelationship()), ruleInstance.getChildEntityMapping(), input.getChildEntity().getColumns(), ruleInstance.getChildEntity());
            // The relationship itself is passed on, and the runtime turns it into a relationship
            // binding against the parent format.
            return new MultiEntityExpressionRuleRuntime((DqdRuleInstanceBase) ruleInstance, format, ruleInstance.getCompiledExpressions(), ruleInstance.getExpressions(), ruleInstance.getChildRelationship(), parentEntityBindings, childEntityBindings, ruleInstance.getSelectionRules(), ruleInstance.getObjectFormat(), ruleInstance.getChildObjectFormat());
        }

        /**
         * Creates bindings for specified columns.
         * @param childFormat the format that knows how to create bindings for child entity columns
         * @param mapping mapping of the columns to the entity columns
         * @param inputColumns the columns
         * @param childEntity the child entity
         * @return the array of column bindings
         */
        private IDqdProcBinding[] createBindings(DqdProcRecordFormat childFormat, DqdMultiEntityRuleInstanceBean.DqdColumnExMappingBean[] mapping, DqdColumnBean[] inputColumns, DqdModelEntity childEntity) {
            // The mapping is keyed by rule column name; a later entry with the same rule column
            // replaces an earlier one.
            Map<String, DqdMultiEntityRuleInstanceBean.DqdColumnExMappingBean> mappingMap = new HashMap<>();
            for (DqdMultiEntityRuleInstanceBean.DqdColumnExMappingBean m : mapping) {
                mappingMap.put(m.getRuleColumn(), m);
            }

            IDqdProcBinding[] bindings = new IDqdProcBinding[inputColumns.length];
            for (int i = 0; i < inputColumns.length; i++) {
                // Each input column needs a mapping entry; without one m is null and the next line
                // throws NullPointerException.
                DqdMultiEntityRuleInstanceBean.DqdColumnExMappingBean m = mappingMap.get(inputColumns[i].getName());
                // When an entry names both an entity column and an entity rule result, the entity
                // column is used.
                if (m.getEntityColumn() != null) {
                    bindings[i] = childFormat.createColumnBinding(m.getEntityColumn());
                } else if (m.getEntityRuleResult() != null) {
                    // The value is whatever the child entity's rule with this code has stored in
                    // its result slot on each child record, found through the child format.
                    IDqdRule.IDqdRuleInstance ruleInstance = childEntity.getRuleInstanceByCode(m.getEntityRuleResult());
                    DqdProcRecordFormat.RuleBinding ruleBinding = childFormat.createRuleBinding(ruleInstance);
                    IDqdRuleResultConvertor resultConvertor = childFormat.getResultConvertor(ruleInstance);
                    bindings[i] = new DqdEntityRuleResultBinding(ruleBinding, resultConvertor);
                } else {
                    // Only a mapping with neither an entity column nor an entity rule reaches this
                    // line; the error is raised while the runtime is created, not while records
                    // are evaluated.
                    throw new IllegalStateException("Parent does not contain specified entity column nor entity rule.");
                }
            }
            return bindings;
        }

        /**
         * Binding for rule result.
         */
        public static class DqdEntityRuleResultBinding implements IDqdProcBinding {
            /**
             * The rule bindings from which the result is extracted.
             */
            private final DqdProcRecordFormat.RuleBinding ruleBinding;
            /**
             * The convertor to transform rule result to well known codes.
             */
            private final IDqdRuleResultConvertor resultConvertor;

            public DqdEntityRuleResultBinding(DqdProcRecordFormat.RuleBinding ruleBinding, IDqdRuleResultConvertor resultConvertor) {
                this.ruleBinding = ruleBinding;
                this.resultConvertor = resultConvertor;
            }

            @Override
            public Object getValue(IDqdProcRecord record) {
                // The stored integer result goes through the convertor's int overload, and the
                // converted value is what the expression sees for this column.
                int result = ruleBinding.getRuleResult(record);
                return resultConvertor.convert(result);
            }
        }
    }

    private static class MultiEntityExpressionRuleRuntime extends DqdRuleRuntimeBase implements IDqdRecordRuleRuntime {
        private final IGeneralExpression.IGeneralExpressionInstance[] expressionInstances;
        private final String[] results;
        private final DqdProcRecordFormat.RelationshipBinding childRelBinding;
        private final IDqdProcBinding[] parentEntityBindings;
        private final IDqdProcBinding[] childEntityBindings;
        private final DqdObjectFormatWrapper objectFormatWrapper;
        private final DqdObjectFormatWrapper childObjectFormatWrapper;
        private final MultiEntityExpressionRule.DqdSelectionRules selectionRules;

        public MultiEntityExpressionRuleRuntime(DqdRuleInstanceBase ruleInstance, DqdProcRecordFormat format, IGeneralExpression[] compiledExpressions, DqdResultExpressionCaseBean[] expressions, DqdRelationship childRelationship, IDqdProcBinding[] parentEntityBindings, IDqdProcBinding[] childEntityBindings, MultiEntityExpressionRule.DqdSelectionRules selectionRules, DqdObjectFormat objectFormat, DqdObjectFormat childObjectFormat) {
            super(ruleInstance, format);
            // The relationship binding comes from the parent format and is used in evaluate to
            // fetch each record's children.
            childRelBinding = format.createRelationshipBinding(childRelationship);

            this.selectionRules = selectionRules;
            objectFormatWrapper = new DqdObjectFormatWrapper(objectFormat);
            childObjectFormatWrapper = new DqdObjectFormatWrapper(childObjectFormat);
            this.parentEntityBindings = parentEntityBindings;
            this.childEntityBindings = childEntityBindings;

            results = new String[compiledExpressions.length];
            expressionInstances = new IGeneralExpression.IGeneralExpressionInstance[compiledExpressions.length];
            for (int i = 0; i < compiledExpressions.length; i++) {
                results[i] = expressions[i].getResult();
                // Each expression instance gets its own execution context, and these instances are
                // reused for every record this runtime evaluates.
                expressionInstances[i] = compiledExpressions[i].createInstance(new SimpleExpressionExecutionContext());
            }
        }

        @Override
        public void evaluate(IDqdProcRecord rec) {
            // Both arrays use slot 0 for the current object, the parent in parentRecs and one
            // child at a time in childRecs. Slot 1 holds the best child, or null when no selection
            // rules exist.
            IObject[] exprParentRecs = new IObject[2];
            IObject[] exprChildRecs = new IObject[2];
            exprParentRecs[0] = objectFormatWrapper.wrap(rec, parentEntityBindings);

            // Children are fetched and wrapped once per parent record, and all aggregate
            // expressions share the same wrapped array.
            List<IDqdProcRecord> childRecords = childRelBinding.getChildren(rec);
            IObject[] childRecObjects = new IObject[childRecords.size()];
            for (int i = 0; i < childRecords.size(); i++) {
                childRecObjects[i] = childObjectFormatWrapper.wrap(childRecords.get(i), childEntityBindings);
            }

            IObject bestObject = null;
            // Without selection rules slot 1 stays null in both arrays, so expressions must not
            // depend on a best child then.
            if (selectionRules != null) {
                bestObject = selectionRules.selectBest(childRecObjects);
                exprParentRecs[1] = bestObject;
                exprChildRecs[1] = bestObject;
            }
            String result = defaultResult;
            for (int i = 0; i < expressionInstances.length; i++) {
                // Aggregate expressions are rebuilt for each parent: reset, then accumulate once
                // per child, then compute, then evaluate like the others. For three children
                // accumulate runs three times; with none it never runs, and compute works on the
                // reset state.
                if (expressionInstances[i] instanceof IGeneralAggregateExpression.IGeneralAggregateExpressionInstance) {
                    IGeneralAggregateExpression.IGeneralAggregateExpressionInstance aggExpr = (IGeneralAggregateExpression.IGeneralAggregateExpressionInstance) expressionInstances[i];
                    // Instances last as long as the runtime, so reset must run before each
                    // parent's children are accumulated.
                    aggExpr.reset();
                    for (IObject childRec : childRecObjects) {
                        exprChildRecs[0] = childRec;
                        aggExpr.accumulate(exprChildRecs);
                    }
                    aggExpr.compute();
                }
                // Every expression, aggregate or not, is finally tested against the parent
                // arguments. The cast requires a Boolean, and FALSE or null counts as no match.
                Boolean b = (Boolean) expressionInstances[i].evaluate(exprParentRecs, IExpressionEvaluationContext.EMPTY);
                if (Boolean.TRUE.equals(b)) {
                    // Breaking here means cases after the first TRUE are neither accumulated nor
                    // evaluated for this record.
                    result = results[i];
                    break;
                }
            }
            assignResult(rec, result);
        }
    }
}
