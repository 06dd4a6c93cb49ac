/*
 * Writes the results of one processing run for a single source model as a set of fact files under
 * the output root, in a subdirectory named after the system code and the model code. The caller
 * must call prepare first: it creates the fact files and writes the single processing row. Then
 * writeProcessing registers an id-to-code mapping for every object the rows refer to, and writes
 * one filter row per filter combination, with its rule, invalidity-reason and aggregation rows. It
 * closes the fact set at the end. The fact set receives the linker's id-to-code mapping at
 * construction, and its writers translate ids to codes through that mapping.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.dimensions.DqdMainDimension;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.datamart.DqdWriteProcessingTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdFactAggregationDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactFilterDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactInvalidityReasonDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactRuleDaoBean;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.pipeline.executor.eval.facts.DqdFactSet;

import java.io.IOException;
import java.util.Map;

public class ResultsWriter
{
	private final IdToCodeLinker linker;
	private final DqdFactSet dqdFactSet;
	private final IDqdConfiguration.IDqdSourceModel model;
	/**
	 * Non-null once prepare has run. It blocks a second prepare and any writeProcessing that comes
	 * before prepare. It is never reset, so each instance serves one run.
	 */
	private DqdFactProcessingDaoBean processingBean;
	/**
	 * Drawn from the IdToCodeLinker sequence in prepare and stamped on every rule,
	 * invalidity-reason and aggregation row of this run.
	 */
	private long processingId;
	
	public ResultsWriter(IDqdConfiguration.IDqdSourceModel model, IdToCodeLinker linker, IResource outputRoot)
	{
		this.model = model;
		this.linker = linker;
		// The output path joins the two codes with a slash, for example system "CRM" and model
		// "CUST" give the child resource "CRM/CUST".
		dqdFactSet = new DqdFactSet(outputRoot.getChildResource(model.getSystem().getCode() + "/" + model.getCode()), linker.getIdToCodeMapping());
	}
	
	public void prepare(IDqdRunnableProcessing processing) throws DqdException
	{
		if (processingBean != null)
		{
			throw new IllegalStateException("DqdWriteProcessingTransaction.prepare() already called!");
		}
    	processingId = IdToCodeLinker.getNextId();
    	// Registers the system so that the processing row's system column resolves to the system
    	// code instead of the "_<id>_" placeholder that toCode falls back to.
    	linker.ensureId(model.getSystem(), model.getSystem().getCode());
    	// Becomes true only after create() has finished. A failure inside create() therefore skips
    	// the close, and a later failure in the insert closes the files that were opened.
    	boolean created = false;
    	
    	try
		{
    		dqdFactSet.create();
    		created = true;
			processingBean = new DqdFactProcessingDaoBean();
			processingBean.setId(processingId);
			processingBean.setSystemId(model.getSystem().getId());
			processingBean.setTimestamp(processing.getEffectiveDate());
			dqdFactSet.getFactProcessing().insert(processingBean);
		}
		catch (IOException e)
		{
			if (created)
			{
				try
				{
					dqdFactSet.close();
				}
				catch (IOException closeEx)
				{
					// The close failure is attached as suppressed, so the original write failure
					// remains the cause of the thrown DqdException.
					e.addSuppressed(closeEx);
				}
			}
			throw new DqdException(e);
		}
	}

	/**
	 * Writes all filter, rule, invalidity-reason and aggregation rows, then always closes the fact
	 * set, whether it succeeds or fails.
	 */
	public void writeProcessing(IDqdRunnableProcessing processing, IDqdProcessingReporter progressReporter) throws DqdException
	{
		if (processingBean == null)
		{
			throw new IllegalStateException("Call prepare() first!");
		}
		
		try
		{
	    	DqdMainDimension mainDimension = model.getSystem().getConfiguration().getMainDimension();
	
			DqdProcRecordFormat centralFormat = processing.getRecordFormat(model.getCentralEntity());
	    	IDqdRule.IDqdRuleInstance[] ruleInstances = centralFormat.getRuleInstanceList();
	    	DqdAggregation[] aggregations = centralFormat.getAggregationList();

			IDqdFilterCombinationMap filterCombinations = processing.getFilterCombinations(model);
	
	    	DqdWriteProcessingTransaction.ListKeyCreator lkCreator = new DqdWriteProcessingTransaction.ListKeyCreator(model);

	    	// make sure every object referenced by the facts has an id-to-code mapping
	    	setIds(model, processing, mainDimension);
		
			// One bean per fact type is reused for every row, with its fields overwritten before
			// each insert. The processing id is the same for all rows, so it is set once here.
			DqdFactRuleDaoBean factRuleBean = new DqdFactRuleDaoBean();
			factRuleBean.setProcessingId(processingId);
	
			DqdFactAggregationDaoBean factAggBean = new DqdFactAggregationDaoBean();
			factAggBean.setProcessingId(processingId);
			
		    for (Map.Entry<Object[], IDqdFilterCombination> filterVariation : filterCombinations.getAll().entrySet())
		    {
				ListKey filterKey = lkCreator.fromArray(filterVariation.getKey(), model.getAllFilters());
				Object[] keys = filterKey.getKeys();
				String[] values = new String[keys.length];
				for (int i = 0; i < keys.length; i++)
				{
					// Filter key values are cast to String, so a non-string value here throws
					// ClassCastException.
					values[i] = (String)keys[i];
				}
				
				DqdFactFilterDaoBean storedFilterCombinationBean = new DqdFactFilterDaoBean(model, values);
				// Each filter combination gets a fresh id from the global sequence. The rule,
				// invalidity-reason and aggregation rows below refer to it as their filter
				// combination id.
				storedFilterCombinationBean.setId(IdToCodeLinker.getNextId());
				dqdFactSet.getFactFilters().insert(storedFilterCombinationBean);
	
				IDqdFilterCombination results = filterVariation.getValue();
				// Records the written id on the combination object itself.
				results.setId(storedFilterCombinationBean.getId());
				
				factRuleBean.setFilterCombinationId(storedFilterCombinationBean.getId());
				
				IDqdRuleResultsCounter[] rrcArray = results.getRuleResultsCounters();
				// ruleInstances and rrcArray are parallel by index: counter i holds the results of
				// ruleInstances[i].
				for (int i = 0; i < ruleInstances.length; i++)
		        {
					factRuleBean.setRuleInstanceId(ruleInstances[i].getId());
					factRuleBean.setRuleId(ruleInstances[i].getRule().getId());
					factRuleBean.setDimensionId(ruleInstances[i].getRule().getDimension().getId());
			
					// One rule row is written per dimension result of this rule instance, each
					// with its own result count and total.
					for (IDqdRuleResultsCounter.IDqdRuleResult rr : rrcArray[i].getResults())
					{
						factRuleBean.setDimensionResultId(rr.getDimensionResult().getId());
						factRuleBean.setTotalCount(rr.getTotal());
						factRuleBean.setResultCount(rr.getCount());
						dqdFactSet.getFactRule().insert(factRuleBean);
						
						// A fresh bean per rule result carries the shared keys. Each invalidity
						// reason of that result then fills in its id and count and is written as
						// its own row.
						DqdFactInvalidityReasonDaoBean factInvReasonBean = new DqdFactInvalidityReasonDaoBean();
						factInvReasonBean.setProcessingId(processingId);
						factInvReasonBean.setFilterCombinationId(storedFilterCombinationBean.getId());
						factInvReasonBean.setRuleInstanceId(ruleInstances[i].getId());
						
						for (IDqdRuleResultsCounter.IDqdInvalidityReasonResult reason : rr.getInvalidityReasonsResults())
						{
							factInvReasonBean.setInvalidityReasonId(reason.getInvalidityReason().getId());
							factInvReasonBean.setCount(reason.getCount());
							dqdFactSet.getFactInvalidityReasons().insert(factInvReasonBean);
						}
					}
		        }
				
				factAggBean.setFilterCombinationId(storedFilterCombinationBean.getId());
				factAggBean.setDimensionId(mainDimension.getId());
				IDqdFilterCombination.IDqdAggregationResults[] arArray = results.getAggregationResults();
		
				// aggregations and arArray are parallel by index. Each aggregation produces two
				// rows under the main dimension, one for the valid result and one for the invalid
				// result.
				for (int i = 0; i < aggregations.length; i++)
		        {
					factAggBean.setAggregationId(aggregations[i].getId());
	
					long valid = arArray[i].getValid();
					long invalid = arArray[i].getInvalid();
					// For example, valid 90 and invalid 10 give total 100, so the rows are (valid
					// result, 90, 100) and (invalid result, 10, 100).
					long total = valid + invalid;
					factAggBean.setTotalCount(total);
					
					factAggBean.setDimensionResultId(mainDimension.getValidResult().getId());
					factAggBean.setResultCount(valid);
					factAggBean.setTotalCount(total);
					dqdFactSet.getFactAggregation().insert(factAggBean);
					
					factAggBean.setDimensionResultId(mainDimension.getInvalidResult().getId());
					factAggBean.setResultCount(invalid);
					factAggBean.setTotalCount(total);
					dqdFactSet.getFactAggregation().insert(factAggBean);
		        }
		    }
		}
		catch (IOException e)
		{
			throw new DqdException(e);
		}
		finally
		{
			try
			{
				// If close fails, its DqdException is what propagates, even when the try block had
				// already thrown.
				dqdFactSet.close();
			}
			catch (IOException e)
			{
				throw new DqdException(e);
			}
		}
	}

	/**
	 * Walks the same model, rule and aggregation structure that writeProcessing writes. It calls
	 * ensureId on every object whose id appears in a fact row, along with the model and the main
	 * dimension's valid and invalid results.
	 */
	private void setIds(IDqdConfiguration.IDqdSourceModel model, IDqdRunnableProcessing processing, DqdMainDimension mainDimension)
	{
		linker.ensureId(model, model.getCode());
		DqdProcRecordFormat centralFormat = processing.getRecordFormat(model.getCentralEntity());
    	IDqdRule.IDqdRuleInstance[] ruleInstances = centralFormat.getRuleInstanceList();
    	DqdAggregation[] aggregations = centralFormat.getAggregationList();

		IDqdFilterCombinationMap filterCombinations = processing.getFilterCombinations(model);

		linker.ensureId(mainDimension.getValidResult(), mainDimension.getValidResult().getCode());
		linker.ensureId(mainDimension.getInvalidResult(), mainDimension.getInvalidResult().getCode());

	    for (Map.Entry<Object[], IDqdFilterCombination> filterVariation : filterCombinations.getAll().entrySet())
	    {
			IDqdFilterCombination results = filterVariation.getValue();
			IDqdRuleResultsCounter[] rrcArray = results.getRuleResultsCounters();
			for (int i = 0; i < ruleInstances.length; i++)
	        {
				linker.ensureId(ruleInstances[i], ruleInstances[i].getCode());
				linker.ensureId(ruleInstances[i].getRule(), ruleInstances[i].getRule().getCode());
				linker.ensureId(ruleInstances[i].getRule().getDimension(), ruleInstances[i].getRule().getDimension().getCode());
		
				for (IDqdRuleResultsCounter.IDqdRuleResult rr : rrcArray[i].getResults())
				{
					linker.ensureId(rr.getDimensionResult(), rr.getDimensionResult().getCode());
					
					for (IDqdRuleResultsCounter.IDqdInvalidityReasonResult reason : rr.getInvalidityReasonsResults())
					{
						linker.ensureId(reason.getInvalidityReason(), reason.getInvalidityReason().getCode());
					}
				}
	        }
			
			for (int i = 0; i < aggregations.length; i++)
	        {
				linker.ensureId(aggregations[i], aggregations[i].getCode());
	        }
	    }
	}
}
