/*
 * Base for aggregated report task configurations written to one file; the report file name is the
 * only property, and its getter is tagged as an output file reference.
 */
package com.garnolor.dqd.config.tasks.report.bean;

import com.garnolor.dqd.config.core.DqdConfigFileReference;
import com.garnolor.dqd.config.tasks.IDqdAggregatedOutputTaskConfig;

public abstract class DqdFileReportTaskBase implements IDqdAggregatedOutputTaskConfig {
    private String reportFileName;

    @DqdConfigFileReference(DqdConfigFileReference.UseType.OUTPUT)
    public String getReportFileName() {
        return reportFileName;
    }

    public void setReportFileName(String reportFileName) {
        this.reportFileName = reportFileName;
    }
}
