/*
 * Task that writes record-level CSV output by delegating to a DqdDtFullOutputRuntime. Its private
 * constructor leaves the nested Provider as the only creator. The Provider builds the runtime from
 * the task bean: output directory, file name pattern, row limit and the flags for failed rules
 * only, grouping by validity and aggregations. At run time the task hands the processing, holder
 * provider, source model and reporter to that runtime.
 */
package com.garnolor.dqd.internal.engine.process.tasks;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.tasks.output.beans.DqdCsvWriterTaskBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.dt.DqdDtFullOuput;
import com.garnolor.dqd.internal.engine.process.dt.DqdDtFullOutputRuntime;

import java.io.File;

public class DqdCsvWriterTask implements IDqdProcessingTask<IDqdRunnableProcessing> {
	
	private final DqdDtFullOutputRuntime dtFullOutputRuntime;
	private final IDqdConfiguration.IDqdSourceModel model;

	/**
	 * Private, so tasks are created only through Provider.createTask.
	 */
	private DqdCsvWriterTask(DqdDtFullOutputRuntime dtFullOutputRuntime, IDqdConfiguration.IDqdSourceModel model) {
		this.dtFullOutputRuntime = dtFullOutputRuntime;
		this.model = model;

	}

	public String getName() {
		return "WriteCsv";
	}

	@Override
	public void run(IDqdRunnableProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
		// Every part of the CSV output is produced inside the runtime; this task adds only the
		// source model captured at creation.
		dtFullOutputRuntime.runFullOutput(processing, holderProvider, model, progressReporter);
	}

	public static class Provider implements IDqdOutputRecordsTaskProvider<DqdCsvWriterTaskBean, DqdCsvWriterTask> {
		@Override
		public Class<DqdCsvWriterTaskBean> getConfigType() {
			return DqdCsvWriterTaskBean.class;
		}

		@Override
		public boolean supportsProcessing(Class<? extends IDqdProcessing> processingType) {
			return IDqdRunnableProcessing.class.isAssignableFrom(processingType);
		}

		@Override
		public DqdCsvWriterTask createTask(DqdCsvWriterTaskBean configuration, IDqdConfiguration.IDqdSourceModel createData, IDqdContext context, DqdProcServices services) throws DqdConfigException {
			// Derives from the configured directory and file name pattern, with the context, the
			// output directory and file name provider that the builder below uses.
			DqdDtFullOuput dtFullOutput = new DqdDtFullOuput(configuration.getOutputDirectory(), configuration.getFileNamePattern(), context );
			// Metadata creation is turned off. The list of generated files goes to a report file
			// in the task's output directory.
			DqdDtFullOutputRuntime dtFullOutputRuntime = new DqdDtFullOutputRuntime.Builder()
					.setOutputDirectory(dtFullOutput.getOutputDirectory())
					.setFileNameProvider(dtFullOutput.getFileNameProvider())
					.setRowsCountLimit(configuration.getRowsCountLimit())
					.setFailedRuleOnly(configuration.isFailedRuleOnly())
					.setGroupRulesByValidity(configuration.isGroupRulesByValidity())
					.setWithAggregation(configuration.isWithAggregation())
					.setCreateMetadata(false)
					.setReportFile(new File(context.resolveFile(configuration.getOutputDirectory()), "generated_files.txt")).
					build();

			// The source model handed to createTask is stored and later passed to runFullOutput.
			return new DqdCsvWriterTask(dtFullOutputRuntime, createData);
		}
	}
}
