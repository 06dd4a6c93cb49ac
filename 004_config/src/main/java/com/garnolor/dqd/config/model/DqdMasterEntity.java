/*
 * Builds a node of the master-entity tree from its bean. Aggregation codes are resolved through
 * the rule library, and sub-entities are built recursively with this node as parent and a child
 * validation context named after their code. The resulting lists are exposed only as unmodifiable
 * views, and the ID can be set once until it is cleared.
 */
package com.garnolor.dqd.config.model;

import com.garnolor.dqd.config.beans.DqdMasterEntityBean;
import com.garnolor.dqd.config.core.IDatamartLinkable;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DqdMasterEntity implements IDatamartLinkable {
	private Long id;
	private final String name, code;
	private final DqdMasterEntity parent;
	private final List<DqdAggregation> aggregations = new ArrayList<DqdAggregation>();
	private final List<DqdMasterEntity> subEntities = new ArrayList<DqdMasterEntity>();
	
	public DqdMasterEntity(DqdMasterEntityBean bean, DqdMasterEntity parent, DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {
		this.code = bean.getCode();
		this.name = bean.getName();
		this.parent = parent;

		for(String aggCode : bean.getAggregations()) {
			DqdAggregation agg = ruleLibrary.getAggregationByCode(aggCode);
			IDqdConfigValidationContext aggCtx = configCtx.createChildValidationContext("aggregations", aggCode);
			// An unknown code is reported under a context named after that code and then skipped,
			// so the list holds only aggregations that were found; for example, codes [a, x] with
			// only a known yield [a].
			aggCtx.validateNotNull(agg, "null", "Aggregation {0} referenced in master entity {1} does not exist", aggCode, this.code);
			if(agg != null) {
				aggregations.add(agg);
			}
		}
		for(DqdMasterEntityBean meBean : bean.getSubEntities()) {
			this.subEntities.add(new DqdMasterEntity(meBean, this, ruleLibrary, configCtx.createChildValidationContext("subEntities", meBean.getCode())));
		}
	}

	@Override
	public void setId(Long id) {
		// A second setId without clearId in between throws.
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

	public String getCode() {
		return code;
	}	

	public String getName() {
		return name;
	}

	public DqdMasterEntity getParent() {
		return parent;
	}

	public List<DqdAggregation> getAggregations() {
		return Collections.unmodifiableList(aggregations);
	}

	public List<DqdMasterEntity> getSubEntities() {
		return Collections.unmodifiableList(subEntities);
	}
	
}
