/*
 * Configuration bean for a source system. It holds identifying texts, an array of model beans
 * marked with DqdConfigValue, and an array of aggregated output task configs that carries no such
 * mark.
 */
package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigItem;
import com.garnolor.dqd.config.tasks.IDqdAggregatedOutputTaskConfig;

/**
 * A source system with its models. aggregatedOutputs has no default and stays null until set.
 */
public class DqdSystemBean implements IDqdConfigItem {

  private String code;

  private String name;

  private String description;

  /**
   * Starts empty rather than null; the test reaches entities through
   * getSystems()[0].getModels()[0].
   */
  private DqdModelBean[] models = new DqdModelBean[0];

  private IDqdAggregatedOutputTaskConfig[] aggregatedOutputs;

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

  @DqdConfigValue
  public DqdModelBean[] getModels() {
    return models;
  }

  public void setModels(DqdModelBean[] models) {
    this.models = models;
  }

  /**
   * Unlike getModels, this can return null, so callers must check before iterating.
   */
  public IDqdAggregatedOutputTaskConfig[] getAggregatedOutputs() {
    return aggregatedOutputs;
  }

  public void setAggregatedOutputs(IDqdAggregatedOutputTaskConfig[] aggregatedOutputs) {
    this.aggregatedOutputs = aggregatedOutputs;
  }
}
