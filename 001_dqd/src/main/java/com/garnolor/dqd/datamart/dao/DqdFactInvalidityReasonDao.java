/*
 * Stores counts of rule invalidity reasons per processing in F_DQ_CHCK_EXPL and maps them to and
 * from DqdFactInvalidityReasonDaoBean. The table definition sets no primary key, only an index on
 * prcsng_id. So insert is overridden to write the row directly and return -1 instead of a
 * generated id, and deleteProcessing removes every row of one processing by that column.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdFactInvalidityReasonDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;

/**
 * Data Quality Dashboard Datamart: fact (rule invalidation reason) DAO implementation.
 */
public class DqdFactInvalidityReasonDao extends DqdDao<DqdFactInvalidityReasonDaoBean> {

    public DqdFactInvalidityReasonDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        // Positions of these five columns match the indices in makeDaoBean and makeRow:
        // processing, rule instance, reason, filter combination, count.
        Table t = new Table("F_DQ_CHCK_EXPL");
        t.addColumn("prcsng_id", long.class);
        t.addColumn("dq_chck_instc_id", long.class);
        t.addColumn("expl_id", long.class);
        t.addColumn("dim_comb_id", long.class);
        t.addColumn("cnt", long.class);

        // The index covers prcsng_id, the column deleteProcessing filters on.
        addIndex(t, "prcsng_id");
        return t;
    }

    @Override
    public long insert(DqdFactInvalidityReasonDaoBean bean) throws DqdException {
        try {
            Object[] row = makeRow(bean);
            accessor.insert(row);
            return -1L;  // DqdFactInvalidityReasonDaoBean do not use sequences
        } catch (AtaDbException e) {
            // Database failures are rethrown as DqdException through the base class wrapper,
            // keeping the declared exception type of the method.
            throw wrapException(e);
        }
    }

    @Override
    protected DqdFactInvalidityReasonDaoBean makeDaoBean(Object[] row) {
        DqdFactInvalidityReasonDaoBean bean = new DqdFactInvalidityReasonDaoBean();
        bean.setProcessingId((Long) row[0]);
        bean.setRuleInstanceId((Long) row[1]);
        bean.setInvalidityReasonId((Long) row[2]);
        bean.setFilterCombinationId((Long) row[3]);
        bean.setCount((Long) row[4]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdFactInvalidityReasonDaoBean bean) {
        Object[] row = new Object[5];
        row[0] = bean.getProcessingId();
        row[1] = bean.getRuleInstanceId();
        row[2] = bean.getInvalidityReasonId();
        row[3] = bean.getFilterCombinationId();
        row[4] = bean.getCount();
        return row;
    }

    /**
     * Delete fact for provided processing.
     *
     * @param processingBean processing instance to remove fact for
     * @throws DqdException if exception is thrown during deleting the data
     */
    public void deleteProcessing(DqdFactProcessingDaoBean processingBean) throws DqdException {
        // Removes every fact row of the processing; with no primary key, rows are reached only
        // through this column.
        delete("prcsng_id", processingBean.getId());
    }
}
