/*
 * Writes the results of a runnable processing to CSV files under the folder named in the task
 * configuration. run first unlinks the configuration and clears filter-combination ids through the
 * base class, then fills an IdToCodeLinker from the configuration. For each model of the task's
 * system that the processing evaluated, a ResultsWriter writes facts under "<folder>/facts". When
 * the sample limit is positive, a samples writer taken from the services feeds a
 * FileBasedDrillThrough under "<folder>/dt". Progress is reported as a subtask per model with
 * "Report" and "Samples" children, and the nested Provider creates the task for runnable
 * processings.
 */
package com.garnolor.dqd.pipeline.executor.tasks.report;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.config.core.IDqdConfiguration.IDqdSourceModel;
import com.garnolor.dqd.config.core.IDqdConfiguration.IDqdSystem;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.config.tasks.report.bean.DqdCsvReportTaskBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.tasks.IDqdAggregatingTaskProvider;
import com.garnolor.dqd.pipeline.executor.dt.FileBasedDrillThrough;
import com.garnolor.dqd.pipeline.executor.dt.ISamplesWriter;
import com.garnolor.dqd.pipeline.executor.eval.DqdConfigLinker;
import com.garnolor.dqd.pipeline.executor.eval.IdToCodeLinker;
import com.garnolor.dqd.pipeline.executor.eval.ResultsWriter;

import java.util.Collections;

/**
 * Writes fact results and, when a sample limit is set, record samples for every model of the
 * system that the processing evaluated into CSV files under the configured report folder.
 */
public class DqdCsvReportTask extends DqdReportTaskBase {

    private final DqdCsvReportTaskBean taskConfig;
    private final IDqdSystem system;
    private final IDqdContext context;
    private final DqdProcServices services;
    private final DqdConfiguration configuration;

    public DqdCsvReportTask(DqdCsvReportTaskBean taskConfig, IDqdSystem system, IDqdContext context, DqdProcServices services) {
        this.taskConfig = taskConfig;
        this.system = system;
        this.context = context;
        this.services = services;
        // The cast requires the system's configuration to be a DqdConfiguration; any other
        // implementation throws ClassCastException here.
        this.configuration = (DqdConfiguration) system.getConfiguration();
    }

    @Override
    public String getName() {
        return "CsvReport";
    }

    @Override
    public void run(IDqdRunnableProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
        // Runs before prepareDatamart, so the linker below is filled from a configuration whose
        // earlier links have been removed.
        unlink(configuration, processing);

        final IdToCodeLinker linker = prepareDatamart();
        // Zero or a negative limit skips sample writing for every model.
        final int sampleSize = taskConfig.getSampleLimit();

        // run processing
        final String reportFolderName = taskConfig.getReportFolderName();
        // One drill-through object under "<folder>/dt" serves all models; each model gets its own
        // writer from createWriter.
        final FileBasedDrillThrough drillThrough = new FileBasedDrillThrough(configuration, context.resolveResource(reportFolderName + "/dt"), linker);
        
        for (IDqdSourceModel model : system.getModels()) {
            // A model that the processing did not evaluate has no filter combinations.
            if (processing.getFilterCombinations(model) == null)
                continue;
            // nvl turns a model without a name into the subtask label "Model: ".
            IDqdProcessingReporter prModel = progressReporter.createSubtask("Model: " + ObjectUtils.nvl(model.getName(), ""));
            prModel.taskStarted();

            IDqdProcessingReporter pr = prModel.createSubtask("Report");
            pr.taskStarted();

            // A new writer per model; prepare runs before writeProcessing, and both receive the
            // same processing.
            ResultsWriter rw = new ResultsWriter(model, linker, context.resolveResource(reportFolderName + "/facts"));
            rw.prepare(processing);
            rw.writeProcessing(processing, pr);
            pr.taskFinished();

            if (sampleSize > 0) {
                pr = prModel.createSubtask("Samples");
                pr.taskStarted();

                final DqdProcRecordFormat fmt = processing.getRecordFormat(model.getCentralEntity());
                // The samples-writer provider comes from the services given at construction, and
                // its output goes to this model's drill-through writer.
                final ISamplesWriter sw = services.getService(ISamplesWriter.ISamplesWriterProvider.class).createSamplesWriter(model, fmt, drillThrough.createWriter(model));
                sw.writeSamples(processing, sampleSize, pr);
                pr.taskFinished();
            }

            prModel.taskFinished();
        }
    }

    /**
     * When the configuration has no id, every model of every system gets an empty filter list
     * before linking, so no filters apply; otherwise filters are kept.
     */
    private IdToCodeLinker prepareDatamart() {
        // no id, export all
        if (configuration.getId() == null) {
            for (IDqdSystem system : configuration.getSystems()) {
                for (IDqdSourceModel model : system.getModels()) {
                    model.setAllFilters(Collections.emptyList());
                }
            }
        }
        
        IdToCodeLinker linker = new IdToCodeLinker();
        // Registers the configuration's ids and codes in the new linker, which ResultsWriter and
        // the drill-through then use.
        DqdConfigLinker.linkConfig(linker, configuration);
        
        return linker;
    }

    public static class Provider implements IDqdAggregatingTaskProvider<DqdCsvReportTaskBean, DqdCsvReportTask> {

        @Override
        public Class<DqdCsvReportTaskBean> getConfigType() {
            return DqdCsvReportTaskBean.class;
        }

        @Override
        public boolean supportsProcessing(Class<? extends IDqdProcessing> processingType) {
            // True for IDqdRunnableProcessing and any of its subtypes, matching the processing
            // type run requires.
            return IDqdRunnableProcessing.class.isAssignableFrom(processingType);
        }

        @Override
        public DqdCsvReportTask createTask(DqdCsvReportTaskBean configuration, IDqdSystem createData, IDqdContext context, DqdProcServices services) {
            return new DqdCsvReportTask(configuration, createData, context, services);
        }

    }
}
