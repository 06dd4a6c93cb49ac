/*
 * Configuration bean for one dimension. Its code serves as the IDqdConfigItem code, and it carries
 * a nested array of result beans, each with its own code, name and description.
 */
package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigItem;

/**
 * A dimension with its possible results. Exactly one dimension is the main one (results VALID and
 * INVALID).
 */
public class DqdDimensionBean implements IDqdConfigItem {

  private String code;

  private String name;

  private String description;

  /**
   * False by default, so a dimension is generic unless configured otherwise; this bean does not
   * check how many dimensions are main.
   */
  private boolean mainDimension = false;

  /**
   * Starts empty rather than null, so a dimension with no configured results can be iterated
   * without a null check.
   */
  private DqdDimensionResultBean[] results = new DqdDimensionResultBean[0];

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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isMainDimension() {
    return mainDimension;
  }

  public void setMainDimension(boolean mainDimension) {
    this.mainDimension = mainDimension;
  }

  @DqdConfigValue
  public DqdDimensionResultBean[] getResults() {
    return results;
  }

  public void setResults(DqdDimensionResultBean[] results) {
    this.results = results;
  }

  /**
   * IDqdDimension.DqdDimensionResult copies this bean's three strings in its constructor, so later
   * setter calls here do not change a result that is already built.
   */
  public static class DqdDimensionResultBean implements IDqdConfigItem {

    private String code;

    private String name;

    private String description;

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

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }
  }
}
