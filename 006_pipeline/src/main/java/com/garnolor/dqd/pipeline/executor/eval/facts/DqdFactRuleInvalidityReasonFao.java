/*
 * Writes invalidity-reason count rows to f_dq_chck_expl.csv. Each row links a rule instance code
 * and a reason code to a filter combination id and a count.
 */
package com.garnolor.dqd.pipeline.executor.eval.facts;

import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.datamart.dao.beans.DqdFactInvalidityReasonDaoBean;

import java.util.Map;

public class DqdFactRuleInvalidityReasonFao extends FactFaoBase<DqdFactInvalidityReasonDaoBean>
{
	public static final String FILE_NAME = "f_dq_chck_expl.csv";
	
	public DqdFactRuleInvalidityReasonFao(IResource root, Map<Long, String> id2code)
	{
		super(root.getChildResource(FILE_NAME), new String[] {"dq_chck_instc_code", "expl_code", "dim_comb_id", "cnt"}, id2code);
	}

	@Override
	protected Object[] makeRow(DqdFactInvalidityReasonDaoBean bean)
	{
        // The four values follow the header order. Only the two ids that go through toCode become
        // codes.
        Object[] row = new Object[4];
        row[0] = toCode(bean.getRuleInstanceId());
        row[1] = toCode(bean.getInvalidityReasonId());
        row[2] = bean.getFilterCombinationId();
        row[3] = bean.getCount();
		return row;
	}
}
