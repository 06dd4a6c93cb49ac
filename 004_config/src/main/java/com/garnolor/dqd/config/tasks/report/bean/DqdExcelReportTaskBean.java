/*
 * Single-file report task configuration that adds nothing to its base.
 */
package com.garnolor.dqd.config.tasks.report.bean;

public class DqdExcelReportTaskBean extends DqdFileReportTaskBase {
}
