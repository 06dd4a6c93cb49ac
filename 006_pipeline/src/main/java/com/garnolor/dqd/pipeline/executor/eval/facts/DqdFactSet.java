/*
 * Groups the five fact writers that share one output directory and one id-to-code map, and exposes
 * them to ResultsWriter. It creates, deletes or closes them together in a fixed order: processing,
 * aggregation, rule, invalidity reasons, filters.
 */
package com.garnolor.dqd.pipeline.executor.eval.facts;

import com.garnolor.dqc.resources.IResource;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class DqdFactSet implements Closeable
{
	private final IResource root;
	private final DqdFactAggregationFao factAggregation;
	private final DqdFactRuleInvalidityReasonFao factInvalidityReasons;
	private final DqdFactRuleFao factRule;
	private final DqdFactProcessingFao factProcessing;
	private final DqdFilterFao factFilters;
	
	/**
	 * With an empty map, every id column is written as the "_<id>_" placeholder.
	 */
	public DqdFactSet(IResource root)
	{
		this(root, Collections.emptyMap());
	}
	
	public DqdFactSet(IResource root, Map<Long, String> id2code)
	{
		this.root = root;
		factProcessing = new DqdFactProcessingFao(root, id2code);
		factAggregation = new DqdFactAggregationFao(root, id2code);
		factRule = new DqdFactRuleFao(root, id2code);
		factInvalidityReasons = new DqdFactRuleInvalidityReasonFao(root, id2code);
		factFilters = new DqdFilterFao(root, id2code);
	}
	
	public DqdFactAggregationFao getFactAggregation()
	{
		return factAggregation;
	}

	public DqdFactRuleInvalidityReasonFao getFactInvalidityReasons()
	{
		return factInvalidityReasons;
	}

	public DqdFactRuleFao getFactRule()
	{
		return factRule;
	}

	public DqdFactProcessingFao getFactProcessing()
	{
		return factProcessing;
	}

	public DqdFilterFao getFactFilters()
	{
		return factFilters;
	}

	/**
	 * Creates the directory first so that each writer can create its file inside it. An
	 * IOException from any step stops the rest.
	 */
	public void create() throws IOException
	{
		root.mkdirs();
		factProcessing.create();
		factAggregation.create();
		factRule.create();
		factInvalidityReasons.create();
		factFilters.create();
	}

	/**
	 * Removes the five files only, not the root directory that create() made.
	 */
	public void delete() throws IOException
	{
		factProcessing.delete();
		factAggregation.delete();
		factRule.delete();
		factInvalidityReasons.delete();
		factFilters.delete();
	}

	@Override
	public void close() throws IOException
	{
		factProcessing.close();
		factAggregation.close();
		factRule.close();
		factInvalidityReasons.close();
		factFilters.close();
	}
}
