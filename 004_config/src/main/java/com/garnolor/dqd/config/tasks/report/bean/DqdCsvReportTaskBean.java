/*
 * Multi-file report task configuration whose sample limit starts at 10,000 unless a setter
 * overrides it.
 */
package com.garnolor.dqd.config.tasks.report.bean;

public class DqdCsvReportTaskBean extends DqdMultiFileReportTaskBeanBase {
    private int sampleLimit = 10_000;

    public int getSampleLimit() {
        return sampleLimit;
    }

    public void setSampleLimit(int sampleLimit) {
        this.sampleLimit = sampleLimit;
    }
}
