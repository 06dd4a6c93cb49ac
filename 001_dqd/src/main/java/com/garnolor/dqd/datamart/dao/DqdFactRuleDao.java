package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbRelationalOperator;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactRuleDaoBean;

import java.util.List;

/**
 * DAO for {@code F_DQ_CHCK} table.
 *
 */
public class DqdFactRuleDao extends DqdDao<DqdFactRuleDaoBean> {
    
    public DqdFactRuleDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }
    
    /**
     * No primary key is set here; three single-column indexes back lookups by processing,
     * dimension combination and check instance, the columns filtered by find, deleteProcessing and
     * getByProcessing.
     */
    public static Table getTableDefinition() {
        Table t = new Table("F_DQ_CHCK");
        t.addColumn("prcsng_id", Long.TYPE);
        t.addColumn("dq_chck_instc_id", Long.TYPE);
        t.addColumn("dq_chck_id", Long.TYPE);
        t.addColumn("dq_rslt_id", Long.TYPE);
        t.addColumn("dq_rslt_grp_id", Long.TYPE);
        t.addColumn("dim_comb_id",Long.TYPE);
        t.addColumn("rslt_cnt", Long.TYPE);
        t.addColumn("tot_cnt", Long.TYPE);
        
        addIndex(t,"prcsng_id");
        addIndex(t,"dim_comb_id");
        addIndex(t,"dq_chck_instc_id");
    
        
        return t;
    }
    
    /**
     * Performs INSERT of dimension result to the database.
     * 
     * @param dqdFactRuleDaoBean  bean to insert
     * @return  always -1
     * @throws DqdException 
     */
    @Override
    public long insert(DqdFactRuleDaoBean dqdFactRuleDaoBean) throws DqdException {
        try {
            Object[] orc = makeRow(dqdFactRuleDaoBean);
            accessor.insert(orc);
            
            // Rows of this table carry no identifier of their own, so -1 is returned on every
            // successful insert and must not be used as a key.
            return -1L;
            
        } catch(AtaDbException ex) {
            throw wrapException(ex);
        }
    }
    
    /**
     * Create Simple bean instance from given result set.
     * 
     * @param row        database result set row array
     * @return simple bean representing given row of data
     */
    @Override
    protected DqdFactRuleDaoBean makeDaoBean(Object[] row) {
        DqdFactRuleDaoBean bean = new DqdFactRuleDaoBean();

        // Slot i holds the i-th column declared in getTableDefinition; slot 4 (dq_rslt_grp_id) is
        // stored through setDimensionId and slot 5 (dim_comb_id) through setFilterCombinationId.
        bean.setProcessingId((Long)row[0]);
        bean.setRuleInstanceId((Long)row[1]);
        bean.setRuleId((Long)row[2]);
        bean.setDimensionResultId((Long)row[3]);
        bean.setDimensionId((Long)row[4]);
        bean.setFilterCombinationId((Long)row[5]);
        bean.setResultCount((Long)row[6]);
        bean.setTotalCount((Long)row[7]);
        
        return bean;
    }
    
    @Override
    protected Object[] makeRow(DqdFactRuleDaoBean bean) {
        Object[] row = new Object[8];
        row[0] =    bean.getProcessingId();
        row[1] = bean.getRuleInstanceId();
        row[2] = bean.getRuleId();
        row[3] = bean.getDimensionResultId();
        row[4] = bean.getDimensionId();
        row[5] = bean.getFilterCombinationId();
        row[6] = bean.getResultCount();
        row[7] = bean.getTotalCount();
                
        return row;
    }

    /**
     * Find dimension result DAO beans by processing and dimension combination.
     * 
     * @param processingId        Processing id
     * @param dimensionCombinationId    Dimension Combination id array
     * @return a list of dimension result DAO beans corresponding to processing and dimension combination
     * @throws DqdException if transaction fails
     */
    public List<DqdFactRuleDaoBean> find(
        Long checkInstanceId,
        Long processingId,
        Long resultGroupId,
        Long[] dimensionCombinationId
    ) throws DqdException {
        
        // All four filters go into one parameter set; dim_comb_id is matched with IN, so a row
        // with any of the listed combinations qualifies.
        AtaDbQueryParameters params = new AtaDbQueryParameters();
        params.addParameter("dq_chck_instc_id", checkInstanceId);
        params.addParameter("prcsng_id", processingId);
        params.addParameter("dq_rslt_grp_id", resultGroupId);
        params.addParameter("dim_comb_id", AtaDbRelationalOperator.IN, dimensionCombinationId);
        
        return find(params, null);
    }
    
    /**
     * Deletes results of given processing.
     * 
     * @param  processingBean DAO bean
     * @throws DqdException if transaction fails
     */
    public void deleteProcessing(DqdFactProcessingDaoBean processingBean) throws DqdException {
        // Removes every fact row of the processing; a null bean throws NullPointerException before
        // any delete is issued.
        delete("prcsng_id", processingBean.getId());
    }

    /**
     * Returns results for given processing.
     * @param processing
     * @return results for given processing
     * @throws DqdException 
     */
    public List<DqdFactRuleDaoBean> getByProcessing(DqdFactProcessingDaoBean processing) throws DqdException {
        return find("prcsng_id", processing.getId());
    }
    
}
