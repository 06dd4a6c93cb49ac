/*
 * Writes the single processing row to f_prcsng.csv, holding the system code and the processing
 * timestamp.
 */
package com.garnolor.dqd.pipeline.executor.eval.facts;

import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;

import java.util.Map;

public class DqdFactProcessingFao extends FactFaoBase<DqdFactProcessingDaoBean>
{
	public static final String FILE_NAME = "f_prcsng.csv";
	
	public DqdFactProcessingFao(IResource root, Map<Long, String> id2code)
	{
		super(root.getChildResource(FILE_NAME), new String[] {"ssystem_code", "prcsng_tmstp"}, id2code);
	}

	@Override
	protected Object[] makeRow(DqdFactProcessingDaoBean bean)
	{
        Object[] row = new Object[2];
        // Unmapped system ids come out as placeholders, for example id 7 becomes "_7_". The
        // processing id itself is not written.
        row[0] = toCode(bean.getSystemId());
        row[1] = bean.getTimestamp();
		return row;
	}
}
