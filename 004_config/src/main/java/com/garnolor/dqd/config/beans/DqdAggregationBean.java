/*
 * Holds one node of an aggregation tree: a code and name, child aggregations of the same type
 * nested to any depth, and rule references that each expose a code through IDqdConfigItem.
 */
package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigItem;

public class DqdAggregationBean implements IDqdConfigItem {

  private String code;
  private String name;
  /**
   * Both child arrays start empty rather than null, so a node built without setters reads as a
   * leaf with no rules.
   */
  private DqdAggregationBean[] aggregations = new DqdAggregationBean[0];
  private DqdAggRuleBean[] rules = new DqdAggRuleBean[0];

  @Override
  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @DqdConfigValue
  public DqdAggregationBean[] getAggregations() {
    return aggregations;
  }

  public void setAggregations(DqdAggregationBean[] aggregations) {
    this.aggregations = aggregations;
  }

  @DqdConfigValue
  public DqdAggRuleBean[] getRules() {
    return rules;
  }

  public void setRules(DqdAggRuleBean[] rules) {
    this.rules = rules;
  }

  public static class DqdAggRuleBean implements IDqdConfigItem {

    private String ruleInstance;

    @Override
    public String getCode() {
      // The code of a rule reference is the rule instance string itself, so two references to the
      // same instance share a code.
      return ruleInstance;
    }

    public String getRuleInstance() {
      return ruleInstance;
    }

    public void setRuleInstance(String ruleInstance) {
      this.ruleInstance = ruleInstance;
    }
  }
}
