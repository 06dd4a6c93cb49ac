/*
 * Writes one row per filter combination to f_filters.csv: the combination id, whether it is the
 * default combination, and its filter values joined by commas.
 */
package com.garnolor.dqd.pipeline.executor.eval.facts;

import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.datamart.dao.beans.DqdFactFilterDaoBean;

import java.util.Map;

public class DqdFilterFao extends FactFaoBase<DqdFactFilterDaoBean>
{
	public static final String FILE_NAME = "f_filters.csv";
	/**
	 * Marks a filter position that is not restricted.
	 */
	private static final String ALL_VALUE = "#ALL#";
	
	public DqdFilterFao(IResource root, Map<Long, String> id2code)
	{
		super(root.getChildResource(FILE_NAME), new String[] {"dim_comb_id", "default", "filters"}, id2code);
	}
	
	@Override
	protected Object[] makeRow(DqdFactFilterDaoBean bean)
	{
		Object[] row = new Object[3];
        row[0] = String.valueOf(bean.getId());
        String filters = "";
        // Stays true only when every value is "#ALL#". A combination with no values also counts as
        // the default.
        boolean defaultCombination = true;
        for (int i = 0; i < bean.getValues().length; i++)
        {
        	if (!ALL_VALUE.equals(bean.getValues()[i]))
        	{
        		defaultCombination = false;
        	}
        	// For example, values {"#ALL#", "DE"} give filters "#ALL#,DE" and default "false". The
        	// comma goes only between values.
        	filters += bean.getValues()[i];
			if (i < bean.getValues().length - 1)
			{
				filters += ",";
			}
        }
        row[1] = String.valueOf(defaultCombination);
        row[2] = filters;
		return row;
	}
}
