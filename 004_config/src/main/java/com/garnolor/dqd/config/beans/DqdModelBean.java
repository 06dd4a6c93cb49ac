/*
 * Describes a model: code, name and description, a source and an output holder provider, output
 * record and aggregated output task configs, entities, an optional aggregation tree and filters.
 * The model's code comes from its code field, while a filter's code is its column name rather than
 * its display name.
 */
package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.IDqdConfigItem;
import com.garnolor.dqd.config.core.IDqdHolderProviderConfig;
import com.garnolor.dqd.config.tasks.IDqdAggregatedOutputTaskConfig;
import com.garnolor.dqd.config.tasks.IDqdOutputTaskConfig;

public class DqdModelBean implements IDqdConfigItem {

  private String code;

  private String name;

  private String description;

  private IDqdHolderProviderConfig source;

  private IDqdHolderProviderConfig output;

  /**
   * Both task arrays have no initializer and stay null until set, unlike entities and filters,
   * which start empty.
   */
  private IDqdOutputTaskConfig[] outputRecords;

  private IDqdAggregatedOutputTaskConfig[] aggregatedOutputs;

  private DqdEntityBean[] entities = new DqdEntityBean[0];

  /**
   * Wraps a single root DqdAggregationBean; it is null unless configured, and the wrapper itself
   * may hold a null root.
   */
  private DqdAggregationsBean aggregations;

  private DqdFilterBean[] filters = new DqdFilterBean[0];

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

  public IDqdHolderProviderConfig getSource() {
    return source;
  }

  public void setSource(IDqdHolderProviderConfig source) {
    this.source = source;
  }

  public IDqdOutputTaskConfig[] getOutputRecords() {
    return outputRecords;
  }

  public void setOutputRecords(IDqdOutputTaskConfig[] outputRecords) {
    this.outputRecords = outputRecords;
  }

  public IDqdHolderProviderConfig getOutput() {
    return output;
  }

  public void setOutput(IDqdHolderProviderConfig output) {
    this.output = output;
  }

  public DqdEntityBean[] getEntities() {
    return entities;
  }

  public void setEntities(DqdEntityBean[] entities) {
    this.entities = entities;
  }

  public DqdAggregationsBean getAggregations() {
    return aggregations;
  }

  public void setAggregations(DqdAggregationsBean aggregations) {
    this.aggregations = aggregations;
  }

  public DqdFilterBean[] getFilters() {
    return filters;
  }

  public void setFilters(DqdFilterBean[] filters) {
    this.filters = filters;
  }

  public IDqdAggregatedOutputTaskConfig[] getAggregatedOutputs() {
    return aggregatedOutputs;
  }

  public void setAggregatedOutputs(IDqdAggregatedOutputTaskConfig[] aggregatedOutputs) {
    this.aggregatedOutputs = aggregatedOutputs;
  }

  public static class DqdFilterBean implements IDqdConfigItem {

    private String name;

    private String columnName;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getColumnName() {
      return columnName;
    }

    public void setColumnName(String columnName) {
      this.columnName = columnName;
    }

    /**
     * The code is the column name, not the name, so two filters on the same column share a code
     * even with different names.
     */
    @Override
    public String getCode() {
      return columnName;
    }
  }

  /**
   * Not an IDqdConfigItem, so it has no code of its own; its one field points at the root node
   * whose children carry the rest of the tree.
   */
  public static class DqdAggregationsBean {

    private DqdAggregationBean aggregation;

    public DqdAggregationBean getAggregation() {
      return aggregation;
    }

    public void setAggregation(DqdAggregationBean aggregation) {
      this.aggregation = aggregation;
    }
  }
}
