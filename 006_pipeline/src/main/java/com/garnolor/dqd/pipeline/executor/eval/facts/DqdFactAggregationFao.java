/*
 * Writes aggregation fact rows to f_dq_agrg.csv. Aggregation, dimension result and dimension ids
 * become codes, while the filter combination id and the two counts stay numeric.
 */
package com.garnolor.dqd.pipeline.executor.eval.facts;

import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.datamart.dao.beans.DqdFactAggregationDaoBean;

import java.util.Map;

public class DqdFactAggregationFao extends FactFaoBase<DqdFactAggregationDaoBean>
{
	public static final String FILE_NAME = "f_dq_agrg.csv";
	
	public DqdFactAggregationFao(IResource root, Map<Long, String> id2code)
	{
		super(root.getChildResource(FILE_NAME), new String[] {"dq_agrg_code", "dim_comb_id", "dq_rslt_code", "dq_rslt_grp_code", "rslt_cnt", "tot_cnt"}, id2code);
	}

	@Override
	protected Object[] makeRow(DqdFactAggregationDaoBean bean)
	{
        // The values follow the header order given to the constructor, so the two must change
        // together.
        Object[] row = new Object[6];
        row[0] = toCode(bean.getAggregationId());
        row[1] = bean.getFilterCombinationId();
        row[2] = toCode(bean.getDimensionResultId());
        // The dimension id fills the result-group column, dq_rslt_grp_code.
        row[3] = toCode(bean.getDimensionId());
        row[4] = bean.getResultCount();
        row[5] = bean.getTotalCount();
		return row;
	}
}
