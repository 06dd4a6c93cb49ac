/*
 * Base for aggregated report task configurations that write into one folder, whose name is the
 * only property and is tagged as an output file reference.
 */
package com.garnolor.dqd.config.tasks.report.bean;

import com.garnolor.dqd.config.core.DqdConfigFileReference;
import com.garnolor.dqd.config.tasks.IDqdAggregatedOutputTaskConfig;

public abstract class DqdMultiFileReportTaskBeanBase implements IDqdAggregatedOutputTaskConfig {
    private String reportFolderName;

    @DqdConfigFileReference(DqdConfigFileReference.UseType.OUTPUT)
    public String getReportFolderName() {
        return reportFolderName;
    }

    public void setReportFolderName(String reportFolderName) {
        this.reportFolderName = reportFolderName;
    }
}
