/*
 * Registers the pipeline's task providers when the plugin starts. The datamart report, CSV report
 * and output-plan providers are each handed, in that order, to the shared DqdTaskRegistry
 * singleton through safeRegisterTask, so that the registry can supply these tasks later.
 */
package com.garnolor.dqd.pipeline.executor;

import com.garnolor.dqc.commons.plugin.IPluginStartupClass;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqd.internal.engine.process.tasks.DqcOutputPlanTask;
import com.garnolor.dqd.internal.engine.process.tasks.DqdTaskRegistry;
import com.garnolor.dqd.pipeline.executor.tasks.report.DqdCsvReportTask;
import com.garnolor.dqd.pipeline.executor.tasks.report.DqdDatamartReportTask;

/**
 * DQD executor startup class.
 * 
 */
public class DqdPipelineStartupClass implements IPluginStartupClass {

    @Override
    public void pluginStart(PluginConfiguration config) {
        // register all implemented tasks
        DqdTaskRegistry.INSTANCE.safeRegisterTask(new DqdDatamartReportTask.Provider());
        DqdTaskRegistry.INSTANCE.safeRegisterTask(new DqdCsvReportTask.Provider());
        DqdTaskRegistry.INSTANCE.safeRegisterTask(new DqcOutputPlanTask.Provider());
    }
}
