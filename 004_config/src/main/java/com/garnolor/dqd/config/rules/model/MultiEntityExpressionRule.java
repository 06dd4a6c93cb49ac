/*
 * Builds a data-quality rule that checks a parent record against a collection of child records by
 * compiling boolean expressions once per rule. The constructor builds the parent and child column
 * formats and picks an aggregate expression compiler. When the child entity has selection rules,
 * it switches to a compiler that can also reach a single chosen child record. Each rule instance
 * checks its parent and child column mappings against the rule's inputs and reuses the rule's
 * compiled expressions, formats and selection rules. DqdSelectionRules picks that chosen child by
 * filtering with an acceptance condition and then narrowing ties through successive order-by
 * expressions.
 */
package com.garnolor.dqd.config.rules.model;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.expressions.ExpressionMessages;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdMultiEntityRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase;
import com.garnolor.dqd.config.core.DqdMappingType;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.model.DqdRelationship;
import com.garnolor.dqd.config.rules.DqdObjectFormat;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.beans.DqdResultExpressionCaseBean;
import com.garnolor.dqd.config.rules.beans.MultiEntityExpressionRuleBean;

import java.util.ArrayList;
import java.util.List;

public class MultiEntityExpressionRule extends DqdRuleBase {

    /**
     * Column format of the parent entity's inputs; expressions reach it through the "parent"
     * prefix.
     */
    private final DqdObjectFormat objectFormat;
    /**
     * Column format of the child entity's inputs; an empty column array is used when no child
     * entity is declared, so this field is never null.
     */
    private final DqdObjectFormat childObjectFormat;
    /**
     * One compiled boolean expression per expression case, in the same order as the bean's cases;
     * an entry stays null if its case failed validation or compilation.
     */
    private final IGeneralExpression[] compiledExpressions;
    /**
     * Null unless the child entity declares selection rules.
     */
    private final DqdSelectionRules selectionRules;
    private final MultiEntityExpressionRuleBean ruleBean;


    public MultiEntityExpressionRule(MultiEntityExpressionRuleBean ruleBean, DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {
        super(ruleBean, ruleLibrary, configCtx);
        this.ruleBean = ruleBean;

        MultiEntityExpressionRuleBean.DqdMultiEntityRuleInputBean input = ruleBean.getInput();
        DqdResultExpressionCaseBean[] expressions = ruleBean.getExpressions();
        objectFormat = createObjectFormat(input.getColumns());
        childObjectFormat = createObjectFormat(input.getChildEntity() != null ? input.getChildEntity().getColumns() : new DqdColumnBean[0]);

        // Default compiler, used when there are no selection rules: parent columns under "parent",
        // child columns through the aggregate child source.
        IGeneralExpressionCompiler compiler = GeneralExpressionCompiler.createAggregateCompiler(
                objectFormat.getDotSourceProvider("parent"),
                childObjectFormat.getDotSourceProvider());

        if (input.getChildEntity() != null && input.getChildEntity().getSelectionRules() != null) {
            IGeneralExpressionCompiler cc = GeneralExpressionCompiler.createCompiler(childObjectFormat.getDotSourceProvider());
            // Selection-rule errors go into their own child context, so the check below only sees
            // problems raised while building them.
            IDqdConfigValidationContext selectRulesCtx = configCtx.createChildValidationContext("selectionRules");
            selectionRules = new DqdSelectionRules(input.getChildEntity().getSelectionRules(), cc, selectRulesCtx);
            if (selectRulesCtx.hasErrors()) {
                selectRulesCtx.addValidationError("cannot_create", "Cannot create selectionRules of MultiEntityExpression rule {0}", name);
            }

            // Replaces the default compiler so expressions can also read the child chosen by the
            // selection rules: parent format paired with "parent" and child format with "best",
            // while the aggregate side exposes child columns unprefixed and under "best".
            compiler = GeneralExpressionCompiler.createAggregateCompiler(
                    DqdObjectFormat.getDotSourceProvider(
                            new DqdObjectFormat[]{objectFormat, childObjectFormat},
                            new String[]{"parent", "best"}),
                    DqdObjectFormat.getDotSourceProvider(
                            new DqdObjectFormat[]{childObjectFormat, childObjectFormat},
                            new String[]{null, "best"})
            );
        } else {
            selectionRules = null;
        }

        compiledExpressions = new IGeneralExpression[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            DqdResultExpressionCaseBean expression = expressions[i];
            // Each case gets its own validation context keyed by its code, so errors point at the
            // failing case.
            IDqdConfigValidationContext exprCtx = configCtx.createChildValidationContext("expressions", expression.getCode());
            try {
                exprCtx.validateNotEmpty(expression.getResult(), "empty_result", "MultiEntityExpression rule {0} has expression without result", name);
                exprCtx.validateNotEmpty(expression.getExpression(), "empty_expression", "MultiEntityExpression rule {0}, expression {1} is missing expression", name, expressions[i].getResult());
                // Cases must compile to BOOLEAN; a non-boolean expression is reported as a compile
                // error rather than accepted.
                compiledExpressions[i] = compiler.compileWithException(expression.getExpression(), DataTypeEnum.BOOLEAN);
            } catch (ExpressionConfigException e) {
                // The error is recorded instead of rethrown, so the remaining cases are still
                // compiled and all of their errors get reported.
                exprCtx.addValidationError("cannot_compile", "Cannot compile MultiEntityExpression rule {0} because of {1}", name, ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs()));
            }
        }
    }

    @Override
    public IDqdRule.IDqdRuleInstance createInstance(DqdModelEntity entity, DqdMultiEntityRuleInstanceBean bean) {
        return new MultiEntityExpressionRuleInstance(ruleBean, entity, this, bean, configCtx);
    }

    /**
     * Non-static inner class: each instance returns the enclosing rule's compiled expressions,
     * formats and selection rules, so every instance of one rule shares them.
     */
    public class MultiEntityExpressionRuleInstance extends DqdRuleInstanceBase {

        private final DqdRuleInstanceBeanBase.DqdColumnMappingBean[] parentColumnMappingBean;
        private final DqdRelationship childRelationship;
        private final DqdMultiEntityRuleInstanceBean.DqdColumnExMappingBean[] childEntityMapping;
        private final DqdModelEntity childEntity;

        private final MultiEntityExpressionRuleBean.DqdMultiEntityRuleInputBean input;
        private final DqdResultExpressionCaseBean[] expressions;


        public MultiEntityExpressionRuleInstance(MultiEntityExpressionRuleBean ruleBean, DqdModelEntity entity, IDqdRule rule, DqdMultiEntityRuleInstanceBean bean, IDqdConfigValidationContext configCtx) {
            super(rule, bean, configCtx);

            input = ruleBean.getInput();
            expressions = ruleBean.getExpressions();

            DqdMultiEntityRuleInstanceBean.DqdRuleInstanceMappingBean mapping = bean.getMapping();
            // Parent-side mapping is checked against the rule's declared parent input columns
            // before it is stored.
            validateMapping(entity, mapping.getColumns(), input.getColumns());
            parentColumnMappingBean = mapping.getColumns();

            IDqdConfigValidationContext childEntCtx = configCtx.createChildValidationContext("childEntities");
            DqdMultiEntityRuleInstanceBean.DqdChildEntityMappingBean[] childEntities = mapping.getChildEntities();
            // Exactly one child entity mapping is expected; the error is recorded, and only the
            // first entry is used when more are present.
            childEntCtx.validateIsTrue(childEntities.length == 1, "incorrect_length", "RuleInstance {0} does not have exactly one child entity definition", code);

            // With no child mapping, all child fields stay null and construction ends, since
            // nothing further can be resolved.
            if (childEntities.length == 0) {
                childRelationship = null;
                childEntityMapping = null;
                childEntity = null;
                return;
            }
            childEntCtx.validateNotNull(childEntities[0].getRelationship(), "missing_realitonship", "RuleInstance {0} is missing child entity / relationship", code);

            IDqdConfigValidationContext relCtx = configCtx.createChildValidationContext("relationships", childEntities[0].getRelationship());
            // The relationship is looked up by name on the parent entity; its child entity becomes
            // the target of the child column mapping.
            DqdRelationship rel = entity.getRelationshipByName(childEntities[0].getRelationship());
            relCtx.validateNotNull(rel, "null", "Relationship {0} referenced in ruleInstance {1} does not exist", childEntities[0].getRelationship(), code);
            // An unknown relationship has already been reported, so the child fields are left null
            // rather than failing construction.
            if (rel == null) {
                childRelationship = null;
                childEntityMapping = null;
                childEntity = null;
                return;
            }
            // Child-side mapping is checked against the rule's child input columns, or against an
            // empty array when the rule declares no child entity.
            validateMapping(rel.getChildEntity(), childEntities[0].getColumns(),
                    input.getChildEntity() != null ? input.getChildEntity().getColumns() : new DqdColumnBean[0]);
            childEntityMapping = childEntities[0].getColumns();

            IDqdConfigValidationContext columnMappingCtx = configCtx.createChildValidationContext("columnMapping");
            // Multi-entity rules only make sense over a collection of children, so any other
            // mapping type is flagged.
            columnMappingCtx.validateIsTrue(columnMapping.getMappingType() == DqdMappingType.COLLECTION, "incorrect_mapping", "MultiEntity rules must be mapped via COLLECTION");
            childRelationship = rel;
            childEntity = rel.getChildEntity();
        }

        public DqdRuleInstanceBeanBase.DqdColumnMappingBean[] getParentColumnMappingBean() {
            return parentColumnMappingBean;
        }

        public DqdRelationship getChildRelationship() {
            return childRelationship;
        }

        public DqdMultiEntityRuleInstanceBean.DqdColumnExMappingBean[] getChildEntityMapping() {
            return childEntityMapping;
        }

        public DqdModelEntity getChildEntity() {
            return childEntity;
        }

        public MultiEntityExpressionRuleBean.DqdMultiEntityRuleInputBean getInput() {
            return input;
        }

        public DqdResultExpressionCaseBean[] getExpressions() {
            return expressions;
        }

        public IGeneralExpression[] getCompiledExpressions() {
            return compiledExpressions;
        }

        public DqdObjectFormat getObjectFormat() {
            return objectFormat;
        }

        public DqdObjectFormat getChildObjectFormat() {
            return childObjectFormat;
        }

        public DqdSelectionRules getSelectionRules() {
            return selectionRules;
        }
    }

    /**
     * Chooses at most one "best" child record from a set: the acceptance condition filters first,
     * then each order-by narrows the remaining ties in declaration order.
     */
    public static class DqdSelectionRules {

        private final IGeneralExpression.IGeneralExpressionInstance acceptanceCondition;
        private final DqdAggregatingOrderBy[] orderByList;

        public DqdSelectionRules(MultiEntityExpressionRuleBean.DqdSelectionRulesBean bean, IGeneralExpressionCompiler compiler, IDqdConfigValidationContext configCtx) {
            // A blank or whitespace-only condition counts as absent, so every record is accepted.
            if (StringUtil.trimToNull(bean.getAcceptanceCondition()) != null) {
                IGeneralExpression.IGeneralExpressionInstance acCond = null;
                try {
                    IGeneralExpression acExp = compiler.compileWithException(bean.getAcceptanceCondition(), DataTypeEnum.BOOLEAN);
                    // The condition is instantiated once here and reused for every record
                    // evaluated later; if compilation fails it stays null, which also means
                    // "accept all".
                    acCond = acExp.createInstance(new SimpleExpressionExecutionContext());
                } catch (ExpressionConfigException e) {
                    IDqdConfigValidationContext accptCondCtx = configCtx.createChildValidationContext("acceptanceCondition");
                    accptCondCtx.addValidationError("cannot_compile", "Cannot compile acceptance condition because of {0}", ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs()));
                }
                acceptanceCondition = acCond;
            } else {
                acceptanceCondition = null;
            }

            // One order-by per bean entry, in order; each gets its own validation context keyed by
            // its code.
            orderByList = new DqdAggregatingOrderBy[bean.getAggregatingOrderBy().length];
            for (int i = 0; i < bean.getAggregatingOrderBy().length; i++) {

                IDqdConfigValidationContext agrgOrderByCtx = configCtx.createChildValidationContext("orderByList", bean.getAggregatingOrderBy()[i].getCode());
                orderByList[i] = new DqdAggregatingOrderBy(bean.getAggregatingOrderBy()[i], compiler, agrgOrderByCtx);
            }
        }

        /**
         * Returns null when nothing is accepted; otherwise returns the first record left after the
         * order-bys, so with no order-bys or with unbroken ties the earliest input record wins.
         */
        public IObject selectBest(IObject[] recordObjects) {
            List<IObject> acceptedRecordObjects = new ArrayList<>();
            if (acceptanceCondition != null) {
                // A one-element array is reused for each record, because expressions are evaluated
                // over an array of objects.
                IObject[] objRecs = new IObject[1];
                for (IObject objRec : recordObjects) {
                    objRecs[0] = objRec;
                    Boolean b = (Boolean) acceptanceCondition.evaluate(objRecs, IExpressionEvaluationContext.EMPTY);
                    // Only an explicit TRUE accepts; a false or null result rejects the record.
                    if (Boolean.TRUE.equals(b)) {
                        acceptedRecordObjects.add(objRec);
                    }
                }
            } else {
                for (IObject objRec : recordObjects) {
                    acceptedRecordObjects.add(objRec);
                }
            }

            if (acceptedRecordObjects.size() < 1) {
                return null;
            }

            // Order-bys only run when there is a tie to break, and the loop stops once one or no
            // record remains.
            if (acceptedRecordObjects.size() > 1) {
                for (DqdAggregatingOrderBy orderBy : orderByList) {
                    acceptedRecordObjects = orderBy.selectBests(acceptedRecordObjects);
                    if (acceptedRecordObjects.size() < 2) {
                        break;
                    }
                }
            }

            return acceptedRecordObjects.get(0);
        }
    }

    /**
     * One sort key of the selection, applied as a filter that keeps every record tied for the best
     * key value.
     */
    private static class DqdAggregatingOrderBy {

        private final boolean nullsFirst;
        private final boolean orderDescending;
        private final IGeneralExpression.IGeneralExpressionInstance expression;

        public DqdAggregatingOrderBy(MultiEntityExpressionRuleBean.DqdAggregatingOrderByBean bean, IGeneralExpressionCompiler compiler, IDqdConfigValidationContext configCtx) {
            nullsFirst = bean.isNullsFirst();
            orderDescending = bean.isOrderDescending();

            IGeneralExpression.IGeneralExpressionInstance compiledExpr = null;
            IDqdConfigValidationContext exprCtx = configCtx.createChildValidationContext("expression");
            exprCtx.validateNotEmpty(bean.getExpression(), "empty", "Expression is missing in aggregatingOrderBy");
            try {
                // No result type is requested, since any value whose type implements Comparable
                // can serve as a sort key.
                IGeneralExpression exp = compiler.compileWithException(bean.getExpression());
                compiledExpr = exp.createInstance(new SimpleExpressionExecutionContext());
            } catch (ExpressionConfigException e) {
                exprCtx.addValidationError("cannot_compile", "Cannot compile aggregatingOrderBy expression because of {0}", ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs()));
            }

            expression = compiledExpr;
        }

        /**
         * Keeps the input order among ties. Example, ascending with nullsFirst false over keys
         * [null, 3, 1, 1]: best starts null; 3 replaces it because non-nulls beat null; the first
         * 1 compares lower and replaces 3; the second 1 equals it and is added, giving the last
         * two records.
         */
        public List<IObject> selectBests(List<IObject> objects) {
            if (objects.size() < 2) {
                // With fewer than two records there is nothing to compare, so the list is returned
                // as is.
                return objects;
            }

            List<IObject> bests = new ArrayList<>();
            IObject[] exprObject = new IObject[1];
            exprObject[0] = objects.get(0);
            // The first record seeds the running best key and the tie list.
            Comparable best = (Comparable) expression.evaluate(exprObject, IExpressionEvaluationContext.EMPTY);
            bests.add(objects.get(0));

            for (int i = 1; i < objects.size(); i++) {
                IObject obj = objects.get(i);
                exprObject[0] = obj;
                Comparable current = (Comparable) expression.evaluate(exprObject, IExpressionEvaluationContext.EMPTY);

                // An equal key joins the tie list; any other key either clears it and starts a new
                // one or is ignored.
                if (ObjectUtils.objectsEqual(current, best)) {
                    bests.add(obj);
                } else if (current == null) {
                    if (nullsFirst) {
                        bests.clear();
                        bests.add(obj);
                        best = current;
                    }
                } else if (best == null) {
                    if (!nullsFirst) {
                        bests.clear();
                        bests.add(obj);
                        best = current;
                    }
                } else if ((orderDescending && (current.compareTo(best) > 0))
                        || (!orderDescending && (current.compareTo(best) < 0))) {
                    bests.clear();
                    bests.add(obj);
                    best = current;
                }
            }
            return bests;
        }
    }
}
