/*
 * Describes an entity: its name, which doubles as its code, a central-entity flag, columns,
 * single- and multi-entity rule instances, and named relationships to child entities. Each
 * relationship nests foreign-key column pairs, and every nested item builds its code from its own
 * fields so items can be told apart by code.
 */
package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigItem;

public class DqdEntityBean implements IDqdConfigItem {

  private String name;

  /**
   * Entities are not central unless configured so; the array fields below start empty rather than
   * null.
   */
  private boolean centralEntity = false;

  private DqdColumnBean[] columns = new DqdColumnBean[0];

  private DqdRuleInstanceBean[] rules = new DqdRuleInstanceBean[0];

  private DqdMultiEntityRuleInstanceBean[] multiEntityRules = new DqdMultiEntityRuleInstanceBean[0];

  private DqdRelationshipBean[] relationships = new DqdRelationshipBean[0];

  @Override
  public String getCode() {
    return name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isCentralEntity() {
    return centralEntity;
  }

  public void setCentralEntity(boolean centralEntity) {
    this.centralEntity = centralEntity;
  }

  public DqdColumnBean[] getColumns() {
    return columns;
  }

  public void setColumns(DqdColumnBean[] columns) {
    this.columns = columns;
  }

  public DqdRuleInstanceBean[] getRules() {
    return rules;
  }

  public void setRules(DqdRuleInstanceBean[] rules) {
    this.rules = rules;
  }

  public DqdMultiEntityRuleInstanceBean[] getMultiEntityRules() {
    return multiEntityRules;
  }

  public void setMultiEntityRules(DqdMultiEntityRuleInstanceBean[] multiEntityRules) {
    this.multiEntityRules = multiEntityRules;
  }

  public DqdRelationshipBean[] getRelationships() {
    return relationships;
  }

  public void setRelationships(DqdRelationshipBean[] relationships) {
    this.relationships = relationships;
  }

  public static class DqdRelationshipBean implements IDqdConfigItem {

    private String name;

    private String childEntity;

    /**
     * Unlike the arrays of the outer bean, this array has no initializer and stays null until
     * setForeignKeys is called, so code iterating it must check for null first.
     */
    private DqdForeignKeyBean[] foreignKeys;

    @Override
    public String getCode() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public String getChildEntity() {
      return childEntity;
    }

    public void setChildEntity(String childEntity) {
      this.childEntity = childEntity;
    }

    /**
     * Marked with compareOrder = false, as the rule mapping arrays are, while the getters of the
     * outer bean carry no DqdConfigValue marker.
     */
    @DqdConfigValue(compareOrder = false)
    public DqdForeignKeyBean[] getForeignKeys() {
      return foreignKeys;
    }

    public void setForeignKeys(DqdForeignKeyBean[] foreignKeys) {
      this.foreignKeys = foreignKeys;
    }

    public static class DqdForeignKeyBean implements IDqdConfigItem {

      private String parentColumn;

      private String foreignKeyColumn;

      @Override
      public String getCode() {
        // Joins both columns with a colon, e.g. parent "ID" and foreign key "PARENT_ID" give
        // "ID:PARENT_ID"; an unset side appears as the text "null", as in "ID:null".
        return parentColumn + ":" + foreignKeyColumn;
      }

      public String getParentColumn() {
        return parentColumn;
      }

      public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
      }

      public String getForeignKeyColumn() {
        return foreignKeyColumn;
      }

      public void setForeignKeyColumn(String foreignKeyColumn) {
        this.foreignKeyColumn = foreignKeyColumn;
      }
    }

  }
}
