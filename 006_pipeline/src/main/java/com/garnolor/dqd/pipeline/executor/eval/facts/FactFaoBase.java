package com.garnolor.dqd.pipeline.executor.eval.facts;

import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.pipeline.executor.fao.FaoBase;

import java.util.Map;

/**
 * Base for fact files whose rows turn ids into codes through the map given here.
 */
public abstract class FactFaoBase<T> extends FaoBase<T>
{
	private final Map<Long, String> id2code;
	
	public FactFaoBase(IResource file, String[] columnNames, Map<Long, String> id2code)
	{
		super(file, columnNames);
		this.id2code = id2code;
	}

	/**
	 * Never returns null. An id without a mapping becomes "_<id>_", for example 17 becomes "_17_".
	 */
	protected String toCode(long id)
	{
		String code = id2code.get(id);
		if (code == null)
		{
			// no code known for this id, use a placeholder built from the id
			code = "_" + String.valueOf(id) + "_";
		}
		return code;
	}
}
