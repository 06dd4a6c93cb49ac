package com.garnolor.dqd.core;

import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.util.Collection;

/**
 * Interface for system runtime.
 */
public interface IDqdSystemRtm extends IDqdElementRtm<IDqdConfiguration.IDqdSystem> {
	/**
	 * @param code code of the model
	 * @return data source model runtime object or null if not exists
	 */
	IDqdSourceModelRtm getModelByCode(String code);

	/**
	 * @return all models in this system
	 */
	Collection<IDqdSourceModelRtm> getModels();

	/**
	 * Gets format for entity, cannot be null.
	 *
	 * @param entity entity to get format
	 * @return entity format
	 */
	DqdProcRecordFormat getEntityFormat(DqdModelEntity entity);

	/**
	 * Dispose all (services, sources, outputs)
	 */
	void dispose();

	/**
	 * Data source model runtime object. This interface can be used for preparing a run of one model.
	 */
	interface IDqdSourceModelRtm extends IDqdElementRtm<IDqdConfiguration.IDqdSourceModel> {
		/**
		 * Data source. Source for processing, cannot be null.
		 *
		 * @return data source
		 */
		IDqdHolderProviderRtm getDataSource();

		/**
		 * Data output. Output for processing.
		 *
		 * @return data output
		 */
		IDqdHolderProviderRtm getDataOutput();

		/**
		 * Task to execute processing.
		 *
		 * @return task to execute with processing
		 */
		IDqdProcessingTask<IDqdRunnableProcessing> getTask();
	}
}
