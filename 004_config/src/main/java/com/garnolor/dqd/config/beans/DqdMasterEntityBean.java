/*
 * Configuration bean for a tree of master entities. Each node holds aggregation codes and child
 * nodes of its own type, so nesting can go to any depth; both arrays start empty rather than null.
 */
package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigItem;

/**
 * A master entity groups aggregations (by code) and may hold further master entities.
 */
public class DqdMasterEntityBean implements IDqdConfigItem {

  private String code;

  private String name;

  /**
   * Only codes are stored; this bean does not resolve them to aggregation objects.
   */
  private String[] aggregations = new String[0];

  private DqdMasterEntityBean[] subEntities = new DqdMasterEntityBean[0];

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

  public String[] getAggregations() {
    return aggregations;
  }

  public void setAggregations(String[] aggregations) {
    this.aggregations = aggregations;
  }

  @DqdConfigValue
  public DqdMasterEntityBean[] getSubEntities() {
    return subEntities;
  }

  public void setSubEntities(DqdMasterEntityBean[] subEntities) {
    this.subEntities = subEntities;
  }
}
