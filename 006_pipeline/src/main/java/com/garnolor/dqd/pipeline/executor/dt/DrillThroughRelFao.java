/*
 * Describes the per-model relationship file dt_r.csv, whose five columns link a data-table record
 * id and a dimension combination to check-instance, aggregation and explanation codes; rows pass
 * through unchanged.
 */
package com.garnolor.dqd.pipeline.executor.dt;

import com.garnolor.dqc.resources.IResource;

/**
 * DT relationship table.
 * 
 */
public class DrillThroughRelFao extends DrillThroughFaoBase<Object[]> {
    /** Fixed name for relationship table. */
    public static final String FILE_NAME = "dt_r.csv";

    public DrillThroughRelFao(IResource root) {
        super(root.getChildResource(FILE_NAME), new String[] {
            "dt_rcrd_id",
            "dim_comb_id",
            "dq_chck_instc_code",
            "dq_agrg_code",
            "expl_code"
        });
    }

    @Override
    protected Object[] makeRow(Object[] bean) {
        return bean;
    }
}
