/*
 * Checks that the plan file implementing a rule exists and fits the rule. It resolves the file
 * through the execution context and builds the plan model. It then requires exactly one input step
 * and one output step. Next it matches the input step's columns by name against the rule's
 * configured input columns and compares their runtime type classes. Problems are recorded as
 * errors in child validation contexts rather than thrown, so one call can report several of them.
 */
package com.garnolor.dqd.internal.engine.rules;

import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.rules.IDqdPlanRuleValidator;
import com.garnolor.dqd.config.rules.beans.PlanRuleBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.internal.engine.process.DqdPlanExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DqdPlanRuleValidator implements IDqdPlanRuleValidator {

    private final IDqdContext context;

    /**
     * Constructs an instance
     *
     * @param context execution context
     */
    public DqdPlanRuleValidator(IDqdContext context) {
        this.context = context;
    }

    @Override
    public void validatePlanRule(PlanRuleBean ruleBean, IDqdConfigValidationContext validationCtx) {
        String planFileName = ruleBean.getPlanFileName();
        String code = ruleBean.getCode();
        // Stays null when resolution fails, so a resolve error and an absent file both end in the
        // same not_exists error below.
        File planFile = null;
        try {
            planFile = context.resolveFile(planFileName);
        } catch (DqdConfigException e) {
            /*ignore*/
        }
        // isFile also rejects a path that names a directory, and validation stops here because
        // there is no model to inspect.
        if (planFile == null || !planFile.isFile()) {
            IDqdConfigValidationContext planFileCtx = validationCtx.createChildValidationContext("planFile");
            planFileCtx.addValidationError("not_exists", "Plan/component {0} used as implementation of rule {1} does not exist", planFileName, code);
            return;
        }
        IModel model = DqdPlanExecutor.buildModel(planFile, context, null);
        List<InputStep> inputs = DqdPlanExecutor.locateStepsByClass(model, InputStep.class);
        List<OutputStep> outputs = DqdPlanExecutor.locateStepsByClass(model, OutputStep.class);
        IDqdConfigValidationContext inputsCtx = validationCtx.createChildValidationContext("inputs");
        // Both size checks run before any early return, so a plan with no input and two outputs
        // records two errors.
        inputsCtx.validateIsTrue(inputs.size() == 1, "not_correct_size", "There must be exactly one input in {0}", planFileName);
        IDqdConfigValidationContext outputsCtx = validationCtx.createChildValidationContext("outputs");
        outputsCtx.validateIsTrue(outputs.size() == 1, "not_correct_size", "There must be exactly one output in {0}", planFileName);
        if (inputs.isEmpty()) {
            // missing input is already reported, there are no plan columns to compare
            return;
        }

        DqdColumnBean[] inputColumns = ruleBean.getInput();
        // Keyed by column name; if the rule configures two columns with the same name, the later
        // one wins.
        Map<String, DqdColumnBean> columns = new HashMap<>();
        for (DqdColumnBean ruleColumn : inputColumns) {
            columns.put(ruleColumn.getName(), ruleColumn);
        }
        // With several inputs the size error is already recorded and only the first input from the
        // iterator is compared.
        InputStep input = inputs.iterator().next();
        // Only plan columns are walked, so a rule column with no matching plan column produces no
        // error here.
        for (ColumnDef planColumn : input.getColumns()) {
            IDqdConfigValidationContext columnCtx = validationCtx.createChildValidationContext("columns", planColumn.getName());
            DqdColumnBean ruleColumn = columns.get(planColumn.getName());
            if (ruleColumn == null) {
                columnCtx.addValidationError("unknown_input", "Rule {0} has unknown input column {1} in plan's IntegrationInput", code, planColumn.getName());
            } else {
                // Compares runtime type classes, so two configured types with the same runtime
                // class count as matching.
                boolean typesMatch = ruleColumn.getType().toRuntimeType().getTypeClass().equals(planColumn.getType().toRuntimeType().getTypeClass());
                columnCtx.validateIsTrue(typesMatch, "different_type",
                        "Rule {0}, input column {1} has different type in plan IntegrationInput ({2}) and configuration ({3})",
                        code, ruleColumn.getName(), planColumn.getType().toRuntimeType().getTypeClass().getSimpleName(),
                        ruleColumn.getType().toRuntimeType().getTypeClass().getSimpleName());
            }
        }
    }
}
