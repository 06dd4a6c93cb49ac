/*
 * Configures an output task that writes CSV. It holds a target directory, which is tagged as an
 * output file reference, a file name pattern, a row limit and three on/off switches. All values
 * are stored as given, with no checks.
 */
package com.garnolor.dqd.config.tasks.output.beans;

import com.garnolor.dqd.config.core.DqdConfigFileReference;

public class DqdCsvWriterTaskBean extends DqdOutputTaskBeanBase {
    /**
     * Sentinel value for the row limit; rowsCountLimit starts at 0, not at this value, until
     * setRowsCountLimit assigns it.
     */
    public static final long ROWS_COUNT_UNLIMITED = -1;
    private String outputDirectory;
    private String fileNamePattern;
    private long rowsCountLimit;
    /**
     * These three flags default to false when no setter is called.
     */
    private boolean groupRulesByValidity;
    private boolean withAggregation;
    private boolean failedRuleOnly;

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

    public long getRowsCountLimit() {
        return rowsCountLimit;
    }

    public void setRowsCountLimit(long rowsCountLimit) {
        this.rowsCountLimit = rowsCountLimit;
    }

    public boolean isGroupRulesByValidity() {
        return groupRulesByValidity;
    }

    public void setGroupRulesByValidity(boolean groupRulesByValidity) {
        this.groupRulesByValidity = groupRulesByValidity;
    }

    public boolean isWithAggregation() {
        return withAggregation;
    }

    public void setWithAggregation(boolean withAggregation) {
        this.withAggregation = withAggregation;
    }

    public boolean isFailedRuleOnly() {
        return failedRuleOnly;
    }

    public void setFailedRuleOnly(boolean failedRuleOnly) {
        this.failedRuleOnly = failedRuleOnly;
    }
}
