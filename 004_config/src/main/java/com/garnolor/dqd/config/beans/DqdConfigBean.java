/*
 * Top-level configuration root holding a version string, preferences, and arrays of systems, rule
 * configurations, dimensions and master entities; unlike the other beans it does not implement
 * IDqdConfigItem and has no code.
 */
package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.rules.IDqdRuleConfiguration;

public class DqdConfigBean {

  private static final String DEFAULT_VERSION = "10.0.0";

  /**
   * Defaults to 10.0.0 when no version is set; every other field also starts non-null (preferences
   * as a fresh DqdPreferencesBean, arrays as empty), so a bare instance reads as an empty
   * configuration until setters replace them.
   */
  private String version = DEFAULT_VERSION;

  private DqdPreferencesBean preferences = new DqdPreferencesBean();

  private DqdSystemBean[] systems = new DqdSystemBean[0];

  private IDqdRuleConfiguration[] rules = new IDqdRuleConfiguration[0];

  private DqdDimensionBean[] dimensions = new DqdDimensionBean[0];

  private DqdMasterEntityBean[] masterEntities = new DqdMasterEntityBean[0];

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public DqdPreferencesBean getPreferences() {
    return preferences;
  }

  public void setPreferences(DqdPreferencesBean preferences) {
    this.preferences = preferences;
  }

  public DqdSystemBean[] getSystems() {
    return systems;
  }

  public void setSystems(DqdSystemBean[] systems) {
    this.systems = systems;
  }

  public IDqdRuleConfiguration[] getRules() {
    return rules;
  }

  public void setRules(IDqdRuleConfiguration[] rules) {
    this.rules = rules;
  }

  public DqdDimensionBean[] getDimensions() {
    return dimensions;
  }

  public void setDimensions(DqdDimensionBean[] dimensions) {
    this.dimensions = dimensions;
  }

  public DqdMasterEntityBean[] getMasterEntities() {
    return masterEntities;
  }

  public void setMasterEntities(DqdMasterEntityBean[] masterEntities) {
    this.masterEntities = masterEntities;
  }

}
