/*
 * Builds one node of an aggregation tree from its bean. Child aggregations are constructed
 * recursively, with this node as their parent, before it resolves its own rule references. Rule
 * instance codes are looked up on the given central entity, and once all are added the aggregation
 * registers itself with the rule library, so children always register before their parent. When
 * the central entity is null, neither the lookup nor the registration happens. The ID can be set
 * once until clearId resets it.
 */
package com.garnolor.dqd.config.model;

import com.garnolor.dqd.config.beans.DqdAggregationBean;
import com.garnolor.dqd.config.core.IDatamartLinkable;
import com.garnolor.dqd.config.core.IDqdConfigItem;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DqdAggregation implements IDatamartLinkable, IDqdConfigItem {
	private Long id;
	private final String code;
	private final String name;
	private final DqdAggregation parent;
	private final List<DqdAggregation> aggregations = new ArrayList<DqdAggregation>();
	private final List<IDqdRule.IDqdRuleInstance> ruleInstances = new ArrayList<IDqdRule.IDqdRuleInstance>();

	public DqdAggregation(DqdAggregationBean aggBean, DqdAggregation parent, DqdModelEntity centralEntity, DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {
		configCtx.validateNotEmpty(aggBean.getCode(), "code.null", "There is an aggregation without code");
		this.code = aggBean.getCode();
		this.name = aggBean.getName();
		this.parent = parent;
		
		// An aggregation either groups sub-aggregations or is a leaf holding rules; for example,
		// two children plus one rule makes this true, and the case is reported to the context.
		boolean hasAggregationAndRules = aggBean.getAggregations().length > 0 && aggBean.getRules().length > 0;
		configCtx.validateIsFalse(hasAggregationAndRules, "subAgrgsWithRoles", "Aggregation {0} has both sub-aggregations and rules", this.code);
		
		for(DqdAggregationBean childAggBean : aggBean.getAggregations()) {
			aggregations.add(new DqdAggregation(childAggBean, this, centralEntity, ruleLibrary, configCtx));
		}
		if(centralEntity == null) {
			// without a central entity, rule instances are neither resolved nor registered
			return;
		}
		for(DqdAggregationBean.DqdAggRuleBean ruleBean : aggBean.getRules()) {
			IDqdRule.IDqdRuleInstance ruleInstance = centralEntity.getRuleInstanceByCode(ruleBean.getRuleInstance());
			IDqdConfigValidationContext ruleCtx = configCtx.createChildValidationContext("ruleInstances", ruleBean.getCode());
			// A missing code is reported under the rule's own child context, which is named after
			// the rule bean's code rather than the referenced instance code.
			ruleCtx.validateNotNull(ruleInstance, "null", "RuleInstance {0} referenced in aggregation {1} does not exist (on central entity {2})", ruleBean.getRuleInstance(), this.code, centralEntity.getName());
			ruleInstances.add(ruleInstance);
		}
		
		ruleLibrary.registerAggregation(this, configCtx);
	}

	@Override
	public void setId(Long id) {
		// IDs are assigned at most once; a second call without clearId in between throws
		// IllegalStateException.
		if(this.id == null) {
			this.id = id;
		}
		else {
			throw new IllegalStateException("Attempt to set ID more than once.");
		}
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void clearId() {
		this.id = null;
	}

	@Override
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public DqdAggregation getParent() {
		return parent;
	}

	public List<DqdAggregation> getAggregations() {
		return Collections.unmodifiableList(aggregations);
	}

	public List<IDqdRule.IDqdRuleInstance> getRuleInstances() {
		return Collections.unmodifiableList(ruleInstances);
	}
	
	
	
	
}
