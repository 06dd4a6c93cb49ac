/*
 * Holds a rule whose work is named by a plan file: the rule asks an optional plan-rule validator
 * from the validation context to check it, and each instance checks its column mapping against the
 * rule's input columns and carries the plan file name and input columns along.
 */
package com.garnolor.dqd.config.rules.model;

import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdPlanRuleValidator;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.beans.PlanRuleBean;

public class PlanRule extends DqdRuleBase {

    private final PlanRuleBean planRuleBean;

    public PlanRule(PlanRuleBean ruleBean, DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {
        super(ruleBean, ruleLibrary, configCtx);

        planRuleBean = ruleBean;
        // The validator is an optional component; when none is registered, only the base-class
        // validation runs.
        IDqdPlanRuleValidator planRuleValidator = configCtx.getComponentService(IDqdPlanRuleValidator.class);
        if (planRuleValidator != null) {
            planRuleValidator.validatePlanRule(ruleBean, configCtx);
        }
    }

    @Override
    public IDqdRule.IDqdRuleInstance createInstance(DqdModelEntity entity, DqdRuleInstanceBean bean) {
        // The rule bean is passed on so each instance reads the plan file name and input columns
        // from it.
        return new PlanRuleInstance(planRuleBean, entity, this, bean, configCtx);
    }


    public class PlanRuleInstance extends DqdRuleInstanceBase {

        private final DqdRuleInstanceBeanBase.DqdColumnMappingBean[] mapping;
        private final String planFileName;
        private final DqdColumnBean[] input;

        public PlanRuleInstance(PlanRuleBean ruleBean, DqdModelEntity entity, IDqdRule rule, DqdRuleInstanceBean bean, IDqdConfigValidationContext configCtx) {
            super(rule, bean, configCtx);

            planFileName = ruleBean.getPlanFileName();
            input = ruleBean.getInput();
            // The mapping is checked against the declared input columns before it is stored;
            // problems are recorded in the validation context.
            validateMapping(entity, bean.getMapping(), input);
            mapping = bean.getMapping();
        }

        public DqdRuleInstanceBeanBase.DqdColumnMappingBean[] getMapping() {
            return mapping;
        }

        public String getPlanFileName() {
            return planFileName;
        }

        public DqdColumnBean[] getInput() {
            return input;
        }
    }

}
