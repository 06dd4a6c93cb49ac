/*
 * Computes basic counts for every filter combination on the central entity's RDD and stores the
 * resulting map on the processing for the model. Unlike a task fixed at construction, it builds
 * the runner on each run, from the model's current active filters and from the record format held
 * by the entity's holder. When drill-through is enabled, the RDD is first cached in memory and on
 * disk and stored back in the holder, so that later drill-through work reuses it.
 */
package com.garnolor.dqd.spark.engine.process.tasks;

import com.garnolor.dqc.tasks.common.spark.CacheLevel;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.spark.engine.process.DqdRddHolder;
import com.garnolor.dqd.spark.engine.process.tasks.filters.FilterCombinationsRunner;
import com.garnolor.dqd.spark.engine.process.tasks.filters.MultiFilterCombinationRunner;
import com.garnolor.dqd.spark.engine.process.tasks.filters.NoFilterCombinationRunner;

import java.util.ArrayList;
import java.util.List;

/**
* Preprocessing task that calculates basic counts for all filter combinations.
*/
public class DqdSparkCalculateCountsTask2 implements IDqdProcessingTask<IDqdRunnableProcessing> {

	private final IDqdConfiguration.IDqdSourceModel model;
	
	public DqdSparkCalculateCountsTask2(IDqdConfiguration.IDqdSourceModel model) {
		this.model = model;
	}

	public String getName() {
		return "CalculateCounts";
	}

	@Override
	public void run(IDqdRunnableProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
		DqdModelEntity centralEntity = model.getCentralEntity();
		// The holder is cast to DqdRddHolder, which also supplies the record format the runner
		// needs.
		DqdRddHolder holder = (DqdRddHolder) holderProvider.getHolder(centralEntity);
		IRdd<IDqdProcRecord> rdd = holder.getRdd();
		// Caching happens before the counts run, so this count pass is the one that fills the
		// cache.
		if (processing.isDrillThroughEnabled()) {
			rdd.cache(CacheLevel.MEMORY_AND_DISK);
			holder.setRdd(rdd);
		}
		// The runner is built on each call, so it reflects whichever filters are active at run
		// time.
		FilterCombinationsRunner runner = createFilterCombinationRunner(model.getActiveFilters(), holder.getFormat());
		IDqdFilterCombinationMap filterCombMap = runner.run(rdd);
		processing.setFilterCombinations(model, filterCombMap);		
	}
	
	/**
	 * With no active filters this returns NoFilterCombinationRunner; otherwise it returns
	 * MultiFilterCombinationRunner over the filter column names, in filter order.
	 */
	private FilterCombinationsRunner createFilterCombinationRunner(List<DqdFilter> filters, DqdProcRecordFormat recordFormat)
	{
		List<String> filterColumns = new ArrayList<>();
		for (DqdFilter f : filters)
			filterColumns.add(f.getColumn().getName());
		if (filterColumns.size() == 0)
			return new NoFilterCombinationRunner(recordFormat);
		return new MultiFilterCombinationRunner(filterColumns, recordFormat);
	}
}
