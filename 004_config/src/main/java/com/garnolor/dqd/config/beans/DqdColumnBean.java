package com.garnolor.dqd.config.beans;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqd.config.core.IDqdConfigItem;

/**
 * A typed column of an entity or a rule input. The code is the column name.
 */
public class DqdColumnBean implements IDqdConfigItem {

  private String name;

  private String label;

  private DataType type;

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

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public DataType getType() {
    return type;
  }

  public void setType(DataType type) {
    this.type = type;
  }
}
