/*
 * Aggregated-output report task configuration naming a datamart and a prefix; both strings stay
 * null until set, and neither getter is tagged as a file reference.
 */
package com.garnolor.dqd.config.tasks.report.bean;

import com.garnolor.dqd.config.tasks.IDqdAggregatedOutputTaskConfig;

public class DqdDatamartReportTaskBean implements IDqdAggregatedOutputTaskConfig {
    private String datamart;
    private String datamartPrefix;

    public String getDatamart() {
        return datamart;
    }

    public void setDatamart(String datamart) {
        this.datamart = datamart;
    }

    public String getDatamartPrefix() {
        return datamartPrefix;
    }

    public void setDatamartPrefix(String datamartPrefix) {
        this.datamartPrefix = datamartPrefix;
    }
}
