/*
 * Holds global preferences: an effective-date provider config, drill-through settings and a limit
 * on filter combinations. Defaults are set in field initializers, so a new instance already has
 * drill-through output plans off, a sample size of 10 and a limit of 10000, while the
 * effective-date provider and full-output settings start null.
 */
package com.garnolor.dqd.config.beans;

import com.garnolor.dqd.config.core.DqdConfigFileReference;
import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdEffectiveDateProviderConfig;

public class DqdPreferencesBean {

  /**
   * Default for filterCombinationLimit; being a long, the limit can be set past the int range.
   */
  private static final long DEFAULT_FILTER_COMBINATION_LIMIT = 10000;

  private IDqdEffectiveDateProviderConfig effectiveDateProvider;

  /**
   * Created eagerly so getDrillThrough returns non-null unless setDrillThrough is later given
   * null.
   */
  private DqdDrillThroughBean drillThrough = new DqdDrillThroughBean();

  private long filterCombinationLimit = DEFAULT_FILTER_COMBINATION_LIMIT;

  @DqdConfigValue
  public IDqdEffectiveDateProviderConfig getEffectiveDateProvider() {
    return effectiveDateProvider;
  }

  public void setEffectiveDateProvider(IDqdEffectiveDateProviderConfig effectiveDateProvider) {
    this.effectiveDateProvider = effectiveDateProvider;
  }

  @DqdConfigValue
  public DqdDrillThroughBean getDrillThrough() {
    return drillThrough;
  }

  public void setDrillThrough(DqdDrillThroughBean drillThrough) {
    this.drillThrough = drillThrough;
  }

  public long getFilterCombinationLimit() {
    return filterCombinationLimit;
  }

  public void setFilterCombinationLimit(long filterCombinationLimit) {
    this.filterCombinationLimit = filterCombinationLimit;
  }

  public static class DqdDrillThroughBean {

    /**
     * No default: full output stays null until set, while output plans default to off and the
     * sample size to 10.
     */
    private DqdDtFullOutputBean fullOutput;

    private boolean enableOutputPlans = false;

    private int sampleSize = 10;

    @DqdConfigValue
    public DqdDtFullOutputBean getFullOutput() {
      return fullOutput;
    }

    public void setFullOutput(DqdDtFullOutputBean fullOutput) {
      this.fullOutput = fullOutput;
    }

    @DqdConfigValue
    public boolean isEnableOutputPlans() {
      return enableOutputPlans;
    }

    public void setEnableOutputPlans(boolean enableOutputPlans) {
      this.enableOutputPlans = enableOutputPlans;
    }

    public int getSampleSize() {
      return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
      this.sampleSize = sampleSize;
    }
  }

  public static class DqdDtFullOutputBean {

    private String outputDirectory;

    private String fileNamePattern;

    /**
     * Marked as a file reference of use type OUTPUT; the file name pattern carries no such marker.
     */
    @DqdConfigFileReference(DqdConfigFileReference.UseType.OUTPUT)
    public String getOutputDirectory() {
      return outputDirectory;
    }

    public void setOutputDirectory(String outputDirectory) {
      this.outputDirectory = outputDirectory;
    }

    public String getFileNamePattern() {
      return fileNamePattern;
    }

    public void setFileNamePattern(String fileNamePattern) {
      this.fileNamePattern = fileNamePattern;
    }
  }
}
