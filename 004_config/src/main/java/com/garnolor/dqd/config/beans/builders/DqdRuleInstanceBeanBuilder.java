/*
 * Assembles a DqdRuleInstanceBean that pairs a rule string with a list of entity-to-rule column
 * mappings, plus optional collection code and name. The mapping type is kept as a string, either
 * the name of a DqdMappingType constant or any raw string, and starts at COLLECTION. Setters
 * chain; build copies the scalars and turns the mappings into a new array.
 */
package com.garnolor.dqd.config.beans.builders;

import com.garnolor.dqd.config.beans.DqdRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase.DqdColumnMappingBean;
import com.garnolor.dqd.config.core.DqdMappingType;

import java.util.ArrayList;
import java.util.List;

public class DqdRuleInstanceBeanBuilder
{
    private String            code;

    private String            name;

    private String            rule;

    /**
     * Defaults to the COLLECTION constant's name, so build sets a mapping type even if neither
     * overload is called; only the String overload can change it to null.
     */
    private String            mappingType        = DqdMappingType.COLLECTION.name();

    private String            collectionCode;

    private String            collectionName;

    private List<DqdColumnMappingBean> mappings           = new ArrayList<>();

    public DqdRuleInstanceBeanBuilder code(String code)
    {
        this.code = code;
        return this;
    }

    public DqdRuleInstanceBeanBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public DqdRuleInstanceBeanBuilder rule(String rule)
    {
        this.rule = rule;
        return this;
    }

    /**
     * Stores the enum's name(), so it matches the default's form; passing null throws
     * NullPointerException.
     */
    public DqdRuleInstanceBeanBuilder mappingType(DqdMappingType mappingType)
    {
        this.mappingType = mappingType.name();
        return this;
    }

    /**
     * Stores the string as given, with no check against DqdMappingType.
     */
    public DqdRuleInstanceBeanBuilder mappingType(String mappingType)
    {
        this.mappingType = mappingType;
        return this;
    }

    public DqdRuleInstanceBeanBuilder collectionCode(String collectionCode)
    {
        this.collectionCode = collectionCode;
        return this;
    }

    public DqdRuleInstanceBeanBuilder collectionName(String collectionName)
    {
        this.collectionName = collectionName;
        return this;
    }

    /**
     * Creates one DqdColumnMappingBean pairing an entity column with a rule column and appends it;
     * mappings keep call order.
     */
    public DqdRuleInstanceBeanBuilder mapping(String entityColumn, String ruleColumn)
    {
        DqdColumnMappingBean columnMapping = new DqdColumnMappingBean();
        columnMapping.setEntityColumn(entityColumn);
        columnMapping.setRuleColumn(ruleColumn);
        mappings.add(columnMapping);
        return this;
    }

    public DqdRuleInstanceBeanBuilder mapping(DqdColumnMappingBean mapping)
    {
        this.mappings.add(mapping);
        return this;
    }

    public DqdRuleInstanceBeanBuilder mappings(List<DqdColumnMappingBean> mappings)
    {
        this.mappings.addAll(mappings);
        return this;
    }

    public DqdRuleInstanceBean build()
    {
        DqdRuleInstanceBean ruleInstance = new DqdRuleInstanceBean();
        ruleInstance.setCode(code);
        ruleInstance.setName(name);
        ruleInstance.setRule(rule);
        ruleInstance.setMappingType(mappingType);
        ruleInstance.setCollectionCode(collectionCode);
        ruleInstance.setCollectionName(collectionName);
        ruleInstance.setMapping(mappings.toArray(new DqdColumnMappingBean[mappings.size()]));

        return ruleInstance;
    }

}
