/*
 * Abstract configuration bean holding what every rule instance shares: its own code and name, the
 * code of the bound rule, a mapping type kept as text, and the collection it belongs to. The
 * nested DqdColumnMappingBean pairs one entity column with one rule input column; in the test,
 * entity rule beans carry arrays of them.
 */
package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.DqdMappingType;
import com.garnolor.dqd.config.core.IDqdConfigItem;

/**
 * Common part of rule instances: which rule is bound and how (mapping type and collection).
 */
public abstract class DqdRuleInstanceBeanBase implements IDqdConfigItem {

  private String code;

  private String name;

  /**
   * Rule code held as plain text; this bean does not check that such a rule exists.
   */
  private String rule;

  /**
   * Parsed case-insensitively; COLLECTION unless set.
   */
  private String mappingType = DqdMappingType.COLLECTION.name();

  private String collectionCode;

  private String collectionName;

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

  public String getRule() {
    return rule;
  }

  public void setRule(String rule) {
    this.rule = rule;
  }

  public String getMappingType() {
    return mappingType;
  }

  public void setMappingType(String mappingType) {
    this.mappingType = mappingType;
  }

  public String getCollectionCode() {
    return collectionCode;
  }

  public void setCollectionCode(String collectionCode) {
    this.collectionCode = collectionCode;
  }

  public String getCollectionName() {
    return collectionName;
  }

  public void setCollectionName(String collectionName) {
    this.collectionName = collectionName;
  }

  /**
   * Maps an entity column to a rule input column. The code is the rule column.
   */
  public static class DqdColumnMappingBean implements IDqdConfigItem {

    private String entityColumn;

    protected String ruleColumn;

    /**
     * Because the code is the rule column, error paths name a mapping by it, such as
     * ruleColumn[credits] in the test, and two mappings onto the same rule column share one code.
     */
    @Override
    public String getCode() {
      return ruleColumn;
    }

    public String getEntityColumn() {
      return entityColumn;
    }

    public void setEntityColumn(String entityColumn) {
      this.entityColumn = entityColumn;
    }

    public String getRuleColumn() {
      return ruleColumn;
    }

    public void setRuleColumn(String ruleColumn) {
      this.ruleColumn = ruleColumn;
    }
  }
}
