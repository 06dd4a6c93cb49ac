/*
 * Supplies evaluation tasks with what an IDqdRunnableProcessing offers (record formats, record
 * holders, hashers, filter combination maps and runtime preferences) without being runnable
 * itself. The constructor fills three maps from the given models and evaluation, and the getters
 * only look them up, so an entity or model not passed in gives null. Hashers share one
 * DisposableHolder, which dispose clears.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqd.commons.IDqdHasher;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.commons.io.DqdHybridHasher;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.beans.DqdPreferencesBean;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.eval.DqdEvaluation;
import com.garnolor.dqd.eval.DqdModelEvaluation;
import com.garnolor.dqd.internal.engine.process.DqdProcessing;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimePreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DqdEvalProcessing implements IDqdRunnableProcessing{
	private final DisposableHolder disposableHolder = new DisposableHolder();
	private final Map<DqdModelEntity, DqdProcRecordFormat> formats;
	private final IDqdRuntimePreferences preferences;
	private final Map<IDqdConfiguration.IDqdSourceModel, IDqdFilterCombinationMap> filterCombinationMaps = new HashMap<>();
	private final Map<DqdModelEntity, IDqdRecordHolder> mapRecHolder = new HashMap<>();

	/**
	 * Both dates are taken at construction by two separate calls, so they can differ slightly.
	 */
	private Date effectiveDate = new Date();
	private Date startDate = new Date();

	public DqdEvalProcessing(List<IDqdConfiguration.IDqdSourceModel> models,
			DqdPreferencesBean preferences,
			DqdEvaluation evaluation,
			IDqdHolderProvider holderProvider) throws DqdException {
		// The constructor parameter shadows the field here, so each call reads the bean's current
		// limit rather than a stored copy.
		this.preferences = new IDqdRuntimePreferences(){
			@Override
			public long getFilterCombinationLimit() {
				return preferences.getFilterCombinationLimit();
			}

		};
		this.formats = new HashMap<>();

		// Only the models of this call get formats, holders and filter combinations; a model without
		// them is not reported. Formats are merged into one map. If two models give the same
		// entity, the later model's entry wins.
		for (IDqdConfiguration.IDqdSourceModel model:models){
			DqdModelEvaluation evalModel = evaluation.getModelEvaluation(model.getCode());
			// Formats come from the matching model evaluation. Each provider holder below is cast
			// to IDqdRecordHolder, and an entity shared by two models keeps the later holder.
			for (Map.Entry<DqdModelEntity,DqdProcRecordFormat> e:evalModel.getFormats().entrySet())
				formats.put(e.getKey(), e.getValue());

			//init storage
			for (DqdModelEntity entity:model.getEntities())
				mapRecHolder.put(entity, (IDqdRecordHolder)holderProvider.getHolder(entity));

			//init filterCombinations
			filterCombinationMaps.put(model, createFilterCombinationMap(model));

		}
	}
	private IDqdFilterCombinationMap createFilterCombinationMap(IDqdConfiguration.IDqdSourceModel model){
		// Needs the central entity's format, which the constructor merges in before calling this;
		// if none was given, ceFormat is null here.
		DqdProcRecordFormat ceFormat = getRecordFormat(model.getCentralEntity());
		IDqdRule.IDqdRuleInstance[] ruleInstances = ceFormat.getRuleInstanceList();
		int aggregationCount = ceFormat.getAggregationCount();
		DqdProcessing.DqdFilterCombinationCreator creator = new DqdProcessing.DqdFilterCombinationCreator(
				ruleInstances, aggregationCount);
		List<String> filterColumns = new ArrayList<>();
		for (DqdFilter f:model.getActiveFilters())
			filterColumns.add(f.getColumn().getName());
		// The map type follows the active filter count: none gives NoFilterCombinationMap, one
		// gives SingleFilterCombinationMap on that column, and two or more, such as "country" and
		// "year", give MultiFilterCombinationMap with the names in filter order.
		if (filterColumns.size() == 0)
			return new DqdProcessing.NoFilterCombinationMap(creator);
		if (filterColumns.size() == 1)
			return new DqdProcessing.SingleFilterCombinationMap(filterColumns.get(0), ceFormat,creator);

		return new DqdProcessing.MultiFilterCombinationMap(  
				filterColumns, ceFormat,               
				creator);                   
	}

	@Override
	public DqdProcRecordFormat getRecordFormat(DqdModelEntity entity) {
		return formats.get(entity);
	}

	@Override
	public IDqdHasher<Object, IDqdProcRecord> createHasher(DqdModelEntity entity, ISerializer keySerializer) throws DqdException {
		DqdProcRecordFormat format = getRecordFormat(entity);
		// The raw cast fits the hasher to the interface's generic signature. It is built with the
		// shared disposableHolder and with the entity format's serializer for values.
		return (IDqdHasher)new DqdHybridHasher(disposableHolder, keySerializer, format.getSerializer());
	}

	@Override
	public Date getEffectiveDate() {
		return effectiveDate;
	}

	@Override
	public Date getStartDate() {
		return startDate;
	}

	@Override
	public IDqdFilterCombinationMap getFilterCombinations(IDqdConfiguration.IDqdSourceModel model) {
		return filterCombinationMaps.get(model);
	}

	@Override
	public IDqdRuntimePreferences getPreferences() {
		return preferences;
	}

	@Override
	public IDqdRecordHolder getRecordHolder(DqdModelEntity entity) {
		return mapRecHolder.get(entity);
	}

	@Override
	public void run(IDqdProcessingReporter progressReporter)	throws DqdException {
		// Callers use this object only for lookups, and running it throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("This processing is not intended to be run");
	}

	@Override
	public boolean isDrillThroughEnabled() {
		return false;
	}

	@Override
	public void dispose() {
		// Releases what disposableHolder still holds; the maps and record holders stay in place.
		disposableHolder.disposeUndisposed();
	}

	/**
	 * Replaces the map built in the constructor for this model, or adds one for a model that was
	 * not passed in.
	 */
	public void setFilterCombinations(IDqdConfiguration.IDqdSourceModel model, IDqdFilterCombinationMap filterCombination)
	{    
		filterCombinationMaps.put(model, filterCombination);
	}

}
