package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigItem;

/**
 * Rule instance that binds a rule configuration with multiple entities at once.
 */
public class DqdMultiEntityRuleInstanceBean extends DqdRuleInstanceBeanBase {

  /**
   * No default, so the mapping stays null until set.
   */
  private DqdRuleInstanceMappingBean mapping;

  @DqdConfigValue
  public DqdRuleInstanceMappingBean getMapping() {
    return mapping;
  }

  public void setMapping(DqdRuleInstanceMappingBean mapping) {
    this.mapping = mapping;
  }

  /**
   * Configuration of rule mapping that binds columns from multiple rows from multiple entities to
   * a single rule record.
   */
  public static class DqdRuleInstanceMappingBean {

    /**
     * Plain column mappings. Values collected from child entities are configured through
     * childEntities instead.
     */
    private DqdRuleInstanceBeanBase.DqdColumnMappingBean[] columns = new DqdRuleInstanceBeanBase.DqdColumnMappingBean[0];

    /**
     * Compared without regard to order, like columns.
     */
    private DqdChildEntityMappingBean[] childEntities = new DqdChildEntityMappingBean[0];

    @DqdConfigValue(compareOrder = false)
    public DqdRuleInstanceBeanBase.DqdColumnMappingBean[] getColumns() {
      return columns;
    }

    public void setColumns(DqdRuleInstanceBeanBase.DqdColumnMappingBean[] columns) {
      this.columns = columns;
    }

    @DqdConfigValue(compareOrder = false)
    public DqdChildEntityMappingBean[] getChildEntities() {
      return childEntities;
    }

    public void setChildEntities(DqdChildEntityMappingBean[] childEntities) {
      this.childEntities = childEntities;
    }
  }

  /**
   * Child entity mapping configuration handles collecting records from the child entity to the
   * rule record.
   */
  public static class DqdChildEntityMappingBean implements IDqdConfigItem {

    private String relationship;

    private DqdColumnExMappingBean[] columns = new DqdColumnExMappingBean[0];

    /**
     * The code is the relationship name, so two child mappings over the same relationship share a
     * code.
     */
    @Override
    public String getCode() {
      return relationship;
    }

    public String getRelationship() {
      return relationship;
    }

    public void setRelationship(String relationship) {
      this.relationship = relationship;
    }

    @DqdConfigValue(compareOrder = false)
    public DqdColumnExMappingBean[] getColumns() {
      return columns;
    }

    public void setColumns(DqdColumnExMappingBean[] columns) {
      this.columns = columns;
    }
  }

  /**
   * Extended version of the column mapping, that can use the result of the rule from the child
   * entity, instead of the column value.
   */
  public static class DqdColumnExMappingBean extends DqdRuleInstanceBeanBase.DqdColumnMappingBean {

    private String entityRuleResult;

    @Override
    public String getCode() {
      // With a rule result set, the code is ruleColumn and entityRuleResult joined by ":", for
      // example "score" and "r1" give "score:r1". This keeps it distinct from a plain column
      // mapping on the same rule column.
      if (entityRuleResult != null) {
        return ruleColumn + ":" + entityRuleResult;
      }
      return super.getCode();
    }

    public String getEntityRuleResult() {
      return entityRuleResult;
    }

    public void setEntityRuleResult(String entityRuleResult) {
      this.entityRuleResult = entityRuleResult;
    }
  }
}
