/*
 * Builds the configured dimensions, rules and aggregations and indexes them by code, reporting
 * problems through the validation context instead of throwing. The constructor registers
 * dimensions first, because each rule configuration receives this partly built library and may
 * look dimensions up. Aggregations are added later through registerAggregation. Exactly one main
 * dimension is expected.
 */
package com.garnolor.dqd.config.rules;

import com.garnolor.dqd.config.beans.DqdDimensionBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.dimensions.DqdGenericDimension;
import com.garnolor.dqd.config.dimensions.DqdMainDimension;
import com.garnolor.dqd.config.model.DqdAggregation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Library of data quality rules
 */
public class DqdRuleLibrary {

	private final Map<String, IDqdRule> rules = new HashMap<String, IDqdRule>();
	
	private final Map<String, DqdAggregation> aggregations = new HashMap<String, DqdAggregation>();
	
	/**
	 * A linked map, so getDimensions returns dimensions in definition order; the other maps give
	 * no order.
	 */
	private final LinkedHashMap<String, IDqdDimension> dimensions = new LinkedHashMap<String, IDqdDimension>();

	private final DqdMainDimension mainDimension;

	/**
	 * Creates library by dimension definition and rule configurations
	 */
	public DqdRuleLibrary(DqdDimensionBean[] dimensionBeans, IDqdRuleConfiguration[] ruleConfigs, IDqdConfigValidationContext configCtx) {
		DqdMainDimension md = null;
		for (DqdDimensionBean db : dimensionBeans) {
			final IDqdConfigValidationContext dimCtx = configCtx.createChildValidationContext("dimensions", db.getCode());
			final IDqdDimension dimension;
			if (db.isMainDimension()) {
				// Checked before md is replaced, so the message names both the earlier and the new
				// main dimension; the new one still replaces the earlier.
				dimCtx.validateNull(md, "duplicate_main", "More than one main dimension: {0}, {1}", md != null ? md.getCode() : "", db.getCode());
				md = new DqdMainDimension(db, configCtx);
				dimension = md;
			}
			else {
				dimension = new DqdGenericDimension(db, configCtx);
			}
			// A repeated code replaces the earlier dimension; the earlier one is reported as a
			// duplicate, but the later definition is kept.
			final IDqdDimension old = dimensions.put(dimension.getCode(), dimension);
			dimCtx.validateNull(old, "duplicate", "Duplicate dimension code {0}", dimension.getCode());
		}
		configCtx.validateNotNull(md, "not_main", "No main dimension defined");
		this.mainDimension = md;

		for (final IDqdRuleConfiguration rc : ruleConfigs) {
			final IDqdConfigValidationContext ruleCtx = configCtx.createChildValidationContext("rules", rc.getCode());
			// Dimensions are complete at this point, so rc.create can resolve them; the rules map
			// holds only the rules created so far.
			final IDqdRule rule = rc.create(this, ruleCtx); 
			final IDqdRule old = rules.put(rule.getCode(), rule);
			ruleCtx.validateNull(old, "duplicate", "Duplicate rule code {0}", rule.getCode());
		}
	}

	public IDqdRule getRuleByCode(String code) {
		return rules.get(code);
	}
	
	public List<IDqdRule> getRules() {
		// Returns a new list on each call, in hash map order.
		return new ArrayList<IDqdRule>(rules.values());
	}
	
	public IDqdDimension getDimensionByCode(String code) {
		return dimensions.get(code);
	}
	
	public List<IDqdDimension> getDimensions() {
		return new ArrayList<IDqdDimension>(dimensions.values());
	}
	
	public DqdMainDimension getMainDimension() {
		return mainDimension;
	}
	
	public List<DqdAggregation> getAggregations() {
		return new ArrayList<DqdAggregation>(aggregations.values());
	}

	public void registerAggregation(DqdAggregation aggregation, IDqdConfigValidationContext configCtx) {
		// As with rules and dimensions, a later aggregation with the same code replaces the
		// earlier one and is reported as a duplicate.
		final DqdAggregation old = aggregations.put(aggregation.getCode(), aggregation);
		final IDqdConfigValidationContext agrgCtx = configCtx.createChildValidationContext("aggregations", aggregation.getCode());
		agrgCtx.validateNull(old, "duplicate", "Duplicate aggregation code {0}", aggregation.getCode());
	}

	public DqdAggregation getAggregationByCode(String code) {
		return aggregations.get(code);
	}
}
