/*
 * Writes rule result fact rows to f_dq_chck.csv. Rule instance, rule, dimension result and
 * dimension ids become codes, and the filter combination id and the counts stay numeric.
 */
package com.garnolor.dqd.pipeline.executor.eval.facts;

import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.datamart.dao.beans.DqdFactRuleDaoBean;

import java.util.Map;

public class DqdFactRuleFao extends FactFaoBase<DqdFactRuleDaoBean>
{
	public static final String FILE_NAME = "f_dq_chck.csv";
	
	public DqdFactRuleFao(IResource root, Map<Long, String> id2code)
	{
		super(root.getChildResource(FILE_NAME), new String[] {"dq_chck_instc_code", "dq_chck_code", "dq_rslt_code", "dq_rslt_grp_code", "dim_comb_id", "rslt_cnt", "tot_cnt"}, id2code);
	}

	@Override
	protected Object[] makeRow(DqdFactRuleDaoBean bean)
	{
        // Seven values in header order. dim_comb_id stays a number and matches the id written to
        // dim_comb_id in f_filters.csv.
        Object[] row = new Object[7];
        row[0] = toCode(bean.getRuleInstanceId());
        row[1] = toCode(bean.getRuleId());
        row[2] = toCode(bean.getDimensionResultId());
        row[3] = toCode(bean.getDimensionId());
        row[4] = bean.getFilterCombinationId();
        row[5] = bean.getResultCount();
        row[6] = bean.getTotalCount();
		return row;
	}
}
