/*
 * Defines the COPY rule model and its per-entity instance. The rule takes everything from the
 * shared base constructor and supports only single-entity instances; each instance resolves its
 * one mapped entity column, checks that it exists and is a STRING column, and registers it in the
 * inherited column mapping.
 */
package com.garnolor.dqd.config.rules.model;

import com.garnolor.dqd.config.beans.DqdRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.beans.CopyRuleBean;

/**
 * Implementation of COPY rule using String type column (column should contain
 * string value).
 */
public class CopyRule extends DqdRuleBase {

	public CopyRule(CopyRuleBean ruleBean, DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {
		super(ruleBean, ruleLibrary, configCtx);
	}

	@Override
	public IDqdRuleInstance createInstance(DqdModelEntity entity, DqdRuleInstanceBean bean) {
		return new CopyRuleInstance(entity, this, bean, configCtx);
	}

	public static class CopyRuleInstance extends DqdRuleInstanceBase {
		private final String inputColumn;

		public CopyRuleInstance(DqdModelEntity entity, IDqdRule rule, DqdRuleInstanceBean bean,
				IDqdConfigValidationContext configCtx) {
			super(rule, bean, configCtx);

			DqdRuleInstanceBeanBase.DqdColumnMappingBean[] mapping = bean.getMapping();

			// A failed count check does not stop construction: with zero mappings the guard below
			// returns with inputColumn null, and with several only the first mapping is used.
			configCtx.validateIsTrue(mapping.length == 1, "mapping_ambiguous",
					"There must be exactly one mapping in rule instance {0}", this.code);
			if (mapping.length == 0) { // cannot validate further
				inputColumn = null;
				return;
			}
			DqdRuleInstanceBeanBase.DqdColumnMappingBean mappedColumn = mapping[0];
			inputColumn = mappedColumn.getEntityColumn();
			DqdEntityColumn entityColumn = entity.getColumn(inputColumn);
			IDqdConfigValidationContext entityColumnCtx = configCtx.createChildValidationContext("entityColumn");
			entityColumnCtx.validateNotNull(entityColumn, "null",
					"inputColumn {0} referenced in ruleInstance {1} does not exists in entity {2}", inputColumn, code, entity.getName());
			// A missing column is left unregistered, so columnMapping stays empty for this
			// instance.
			if (entityColumn == null) { // cannot validate further
				return;
			}
			entityColumnCtx.validateIsTrue(entityColumn.getType().isString(), "type_mismatch",
					"CopyRule input column {0} must be STRING not {1}", inputColumn, entityColumn.getType());
			// Registration happens even when the STRING type check failed, since that check is not
			// followed by a guard.
			columnMapping.addMappedColumn(entity, entityColumn);
		}

		public String getInputColumn() {
			return inputColumn;
		}

	}
}
