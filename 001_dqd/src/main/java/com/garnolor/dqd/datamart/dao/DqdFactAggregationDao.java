package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbRelationalOperator;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdFactAggregationDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;

import java.util.List;

/**
 * Data Quality Dashboard Datamart: fact (aggregation) DAO implementation.
 */
public class DqdFactAggregationDao extends DqdDao<DqdFactAggregationDaoBean> {

    public DqdFactAggregationDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    /**
     * This table has no primary key; only the three lookup columns are indexed. DqdFactDao reads
     * these seven columns from a joined row by fixed offsets (3 to 10), so adding or reordering a
     * column must be matched there.
     */
    public static Table getTableDefinition() {
        Table t = new Table("F_DQ_AGRG");
        t.addColumn("prcsng_id", long.class);
        t.addColumn("dq_agrg_id", long.class);
        t.addColumn("dim_comb_id", long.class);
        t.addColumn("dq_rslt_id", long.class);
        t.addColumn("dq_rslt_grp_id", long.class);
        t.addColumn("rslt_cnt", long.class);
        t.addColumn("tot_cnt", long.class);

        addIndex(t, "prcsng_id");
        addIndex(t, "dim_comb_id");
        addIndex(t, "dq_agrg_id");
        return t;
    }

    @Override
    public long insert(DqdFactAggregationDaoBean bean) throws DqdException {
        try {
            Object[] row = makeRow(bean);
            accessor.insert(row);
            return -1L; // DqdFactAggregationDaoBean do not use sequences
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    @Override
    protected DqdFactAggregationDaoBean makeDaoBean(Object[] row) {
        DqdFactAggregationDaoBean bean = new DqdFactAggregationDaoBean();
        bean.setProcessingId((Long) row[0]);
        bean.setAggregationId((Long) row[1]);
        bean.setFilterCombinationId((Long) row[2]);
        bean.setDimensionResultId((Long) row[3]);
        bean.setDimensionId((Long) row[4]);
        bean.setResultCount((Long) row[5]);
        bean.setTotalCount((Long) row[6]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdFactAggregationDaoBean bean) {
        Object[] row = new Object[7];
        row[0] = bean.getProcessingId();
        row[1] = bean.getAggregationId();
        row[2] = bean.getFilterCombinationId();
        row[3] = bean.getDimensionResultId();
        row[4] = bean.getDimensionId();
        row[5] = bean.getResultCount();
        row[6] = bean.getTotalCount();
        return row;
    }

    /**
     * Delete aggregation fact for provided processing.
     *
     * @param processingBean processing instance to remove aggregation fact for
     * @throws DqdException if exception is thrown during deleting the data
     */
    public void deleteProcessing(DqdFactProcessingDaoBean processingBean) throws DqdException {
        // This removes every aggregation fact of the processing, across all aggregations and
        // dimension combinations.
        delete("prcsng_id", processingBean.getId());
    }

    /**
     * Find Aggregated facts for given processing ID, aggregation ID and filter combinations IDs
     * Shouldn't be used for LARGE number of aggregated facts
     *
     * @param procId procId filter combination
     * @param agrgsId array of aggregation IDs
     * @param dimCombIds array of dimension combination
     * @return List of Aggregated facts within given procId, agrgsId and dimCombIds
     * @throws DqdException  if exception is thrown during loading the data
     */
    public List<DqdFactAggregationDaoBean> find(Long procId, Long[] agrgsId, Long[] dimCombIds) throws DqdException {

        // All conditions must match at once. The whole result is loaded into a list, hence the
        // warning against large result sets.
        AtaDbQueryParameters params = new AtaDbQueryParameters();
        params.addParameter("prcsng_id", procId);
        params.addParameter("dq_agrg_id", AtaDbRelationalOperator.IN, agrgsId);
        params.addParameter("dim_comb_id", AtaDbRelationalOperator.IN, dimCombIds);

        return find(params, null);
    }

    /**
     * Find Aggregated facts for given processing ID, rule result ID and filter combinations IDs
     * Shouldn't be used for LARGE number of aggregated facts
     *
     * @param procId procId filter combination
     * @param resultId ID of rule result
     * @param dimCombIds array of dimension combination
     * @return List of Aggregated facts within given procId, resultId and dimCombIds
     * @throws DqdException  if exception is thrown during loading the data
     */
    public List<DqdFactAggregationDaoBean> find(Long procId, Long resultId, Long[] dimCombIds) throws DqdException {

        AtaDbQueryParameters params = new AtaDbQueryParameters();
        params.addParameter("prcsng_id", procId);
        // The rule result ID is compared for equality, unlike the aggregation ID overload, which
        // takes a set.
        params.addParameter("dq_rslt_id", resultId);
        params.addParameter("dim_comb_id", AtaDbRelationalOperator.IN, dimCombIds);

        return find(params, null);
    }

    /**
     * Find Aggregated facts for given aggregation IDs and filter combinations IDs
     * Shouldn't be used for LARGE number of aggregated facts
     *
     * @param agrgsId array of aggregation IDs
     * @param dimCombIds array of dimension combination
     * @return List of Aggregated facts within given agrgsId and dimCombIds
     * @throws DqdException  if exception is thrown during loading the data
     */
    public List<DqdFactAggregationDaoBean>  find(Long[] agrgsId, Long[] dimCombIds) throws DqdException {

        // There is no processing filter here, so facts from every processing are returned.
        AtaDbQueryParameters params = new AtaDbQueryParameters();
        params.addParameter("dq_agrg_id", AtaDbRelationalOperator.IN, agrgsId);
        params.addParameter("dim_comb_id", AtaDbRelationalOperator.IN, dimCombIds);

        return find(params, null);
    }

}
