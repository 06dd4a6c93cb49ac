/*
 * Assembles a DqdAggregationBean through chained setters, each returning this builder so calls can
 * be strung together before a final build. Child aggregations and rule entries pile up in lists in
 * call order, duplicates included, and build copies them into fresh arrays on the bean.
 */
package com.garnolor.dqd.config.beans.builders;

import com.garnolor.dqd.config.beans.DqdAggregationBean;
import com.garnolor.dqd.config.beans.DqdAggregationBean.DqdAggRuleBean;

import java.util.ArrayList;
import java.util.List;

public class DqdAggregationBeanBuilder
{
    private String            code;

    private String            name;

    private List<DqdAggregationBean> aggregations = new ArrayList<>();

    private List<DqdAggRuleBean> rules = new ArrayList<>();

    public DqdAggregationBeanBuilder code(String code)
    {
        this.code = code;
        return this;
    }

    public DqdAggregationBeanBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public DqdAggregationBeanBuilder aggregation(DqdAggregationBean aggregation)
    {
        this.aggregations.add(aggregation);
        return this;
    }

    public DqdAggregationBeanBuilder aggregations(List<DqdAggregationBean> aggregations)
    {
        this.aggregations.addAll(aggregations);
        return this;
    }

    /**
     * Wraps the bare rule-instance string in a new DqdAggRuleBean, leaving its other properties at
     * their defaults.
     */
    public DqdAggregationBeanBuilder rule(String ruleInstance)
    {
        DqdAggRuleBean rule = new DqdAggRuleBean();
        rule.setRuleInstance(ruleInstance);
        this.rules.add(rule);
        return this;
    }

    public DqdAggregationBeanBuilder rule(DqdAggRuleBean rule)
    {
        this.rules.add(rule);
        return this;
    }

    public DqdAggregationBeanBuilder rules(List<DqdAggRuleBean> rules)
    {
        this.rules.addAll(rules);
        return this;
    }

    /**
     * The lists are never cleared, so calling build again returns a new bean holding every element
     * added so far; code and name stay null unless set.
     */
    public DqdAggregationBean build()
    {
        DqdAggregationBean aggregationBean = new DqdAggregationBean();
        aggregationBean.setCode(code);
        aggregationBean.setName(name);
        aggregationBean.setAggregations(aggregations.toArray(new DqdAggregationBean[aggregations.size()]));
        aggregationBean.setRules(rules.toArray(new DqdAggRuleBean[rules.size()]));

        return aggregationBean;
    }

}
