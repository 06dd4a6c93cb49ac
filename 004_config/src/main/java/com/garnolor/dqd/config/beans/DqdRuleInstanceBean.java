package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.DqdConfigValue;

/**
 * Single-entity rule instance (binds rule configuration to a set of columns in one entity)
 */
public class DqdRuleInstanceBean extends DqdRuleInstanceBeanBase {

  /**
   * No default, so the mapping stays null until set. Its entries are compared without regard to
   * order.
   */
  private DqdColumnMappingBean[] mapping;

  @DqdConfigValue(compareOrder = false)
  public DqdColumnMappingBean[] getMapping() {
    return mapping;
  }

  public void setMapping(DqdColumnMappingBean[] mapping) {
    this.mapping = mapping;
  }
}
