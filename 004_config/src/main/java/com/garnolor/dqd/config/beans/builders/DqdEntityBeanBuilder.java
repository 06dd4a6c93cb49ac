/*
 * Assembles a DqdEntityBean from a name, a central-entity flag and four lists: columns,
 * single-entity rule instances, multi-entity rule instances and relationships. Each list grows by
 * one element per single-item call or by a whole list per plural call, keeping call order and
 * duplicates. build converts every list into a new, exactly sized array, so a list never touched
 * becomes an empty array on the bean. The builder keeps its state after build, so later calls
 * extend rather than restart it.
 */
package com.garnolor.dqd.config.beans.builders;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdEntityBean;
import com.garnolor.dqd.config.beans.DqdEntityBean.DqdRelationshipBean;
import com.garnolor.dqd.config.beans.DqdMultiEntityRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBean;

import java.util.ArrayList;
import java.util.List;

public class DqdEntityBeanBuilder
{
    private String                           name;

    /**
     * Explicitly false so entities are non-central unless centralEntity(true) is called.
     */
    private boolean                          centralEntity      = false;

    private List<DqdColumnBean>              columns            = new ArrayList<>();

    private List<DqdRuleInstanceBean>        rules              = new ArrayList<>();

    private List<DqdMultiEntityRuleInstanceBean> multiEntityRules = new ArrayList<>();

    private List<DqdRelationshipBean>        relationships      = new ArrayList<>();

    public DqdEntityBeanBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public DqdEntityBeanBuilder centralEntity(boolean centralEntity)
    {
        this.centralEntity = centralEntity;
        return this;
    }

    /**
     * Shortcut that builds the DqdColumnBean in place, setting the same three values
     * DqdColumnBeanBuilder sets.
     */
    public DqdEntityBeanBuilder column(String name, String label, DataType type)
    {
        DqdColumnBean column = new DqdColumnBean();
        column.setName(name);
        column.setLabel(label);
        column.setType(type);
        this.columns.add(column);
        return this;
    }

    public DqdEntityBeanBuilder column(DqdColumnBean column)
    {
        this.columns.add(column);
        return this;
    }

    /**
     * Appends every element of the given list; a null argument throws NullPointerException from
     * ArrayList.addAll, and null elements are kept as they are.
     */
    public DqdEntityBeanBuilder columns(List<DqdColumnBean> columns)
    {
        this.columns.addAll(columns);
        return this;
    }

    public DqdEntityBeanBuilder rule(DqdRuleInstanceBean rule)
    {
        this.rules.add(rule);
        return this;
    }

    public DqdEntityBeanBuilder rules(List<DqdRuleInstanceBean> rules)
    {
        this.rules.addAll(rules);
        return this;
    }

    public DqdEntityBeanBuilder multiEntityRule(DqdMultiEntityRuleInstanceBean multiEntityRule)
    {
        this.multiEntityRules.add(multiEntityRule);
        return this;
    }

    public DqdEntityBeanBuilder multiEntityRules(List<DqdMultiEntityRuleInstanceBean> multiEntityRules)
    {
        this.multiEntityRules.addAll(multiEntityRules);
        return this;
    }

    public DqdEntityBeanBuilder relationship(DqdRelationshipBean relationship)
    {
        this.relationships.add(relationship);
        return this;
    }

    public DqdEntityBeanBuilder relationships(List<DqdRelationshipBean> relationships)
    {
        this.relationships.addAll(relationships);
        return this;
    }

    /**
     * Arrays are sized from each list's current size, so the bean sees exactly what was added up
     * to this call.
     */
    public DqdEntityBean build()
    {
        DqdEntityBean dqdEntity = new DqdEntityBean();
        dqdEntity.setName(name);
        dqdEntity.setCentralEntity(centralEntity);
        dqdEntity.setColumns(columns.toArray(new DqdColumnBean[columns.size()]));
        dqdEntity.setRules(rules.toArray(new DqdRuleInstanceBean[rules.size()]));
        dqdEntity.setMultiEntityRules(multiEntityRules.toArray(new DqdMultiEntityRuleInstanceBean[multiEntityRules.size()]));
        dqdEntity.setRelationships(relationships.toArray(new DqdRelationshipBean[relationships.size()]));

        return dqdEntity;
    }
}
