/*
 * Maps rows of D_DQ_CHCK_EXPL, the invalidity reasons attached to DQ checks, to
 * DqdInvalidityReasonDaoBean objects and back, and lists the reasons of one check.
 * getTableDefinition declares eight columns keyed by expl_id. makeDaoBean and makeRow use
 * positions 0 to 7 in the same declared order, so a new column means updating all three. Lookup
 * goes through the inherited find with a one-entry filter map.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdInvalidityReasonDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdRuleDaoBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Rows carry dq_chck_id, the same column D_DQ_CHCK uses as its primary key in DqdRuleDao, together
 * with a dq_rslt_id result reference.
 */
public class DqdInvalidityReasonDao extends DqdDao<DqdInvalidityReasonDaoBean> {

    public DqdInvalidityReasonDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }
    
    public static Table getTableDefinition() {
        Table t = new Table("D_DQ_CHCK_EXPL");
        t.addColumn("expl_id", Long.TYPE);
        t.addColumn("dq_chck_id", Long.TYPE);
        t.addColumn("dq_rslt_id", Long.TYPE);
        t.addColumn("expl_cd", String.class, 255);
        t.addColumn("expl_nm", String.class, 255);
        // The description allows 2047 characters, which is wider than the 255 allowed for code and
        // name.
        t.addColumn("expl_dsc", String.class, 2047);
        t.addColumn("expl_order", Long.TYPE);
        t.addColumn("is_active", Boolean.TYPE);
        
        t.setPrimaryKeyColumn("expl_id");
        
        return t;
        
    }
    
    @Override
    protected DqdInvalidityReasonDaoBean makeDaoBean(Object[] row) {
        DqdInvalidityReasonDaoBean bean = new DqdInvalidityReasonDaoBean(); 
        
        bean.setId((Long)row[0] );
        bean.setRuleId((Long)row[1]);
        bean.setDimensionResultId((Long)row[2]);
        bean.setCode((String)row[3]);
        bean.setName((String)row[4]);
        bean.setDescription((String)row[5]);
        bean.setOrder((Long)row[6]);
        bean.setActive((Boolean)row[7]); 
        
        return bean;
    }
    
    @Override
    protected Object[] makeRow(DqdInvalidityReasonDaoBean bean) {
        Object[] row = new Object[8];
        row[0] = bean.getId();
        row[1] = bean.getRuleId();
        row[2] = bean.getDimensionResultId();
        row[3] = bean.getCode();
        row[4] = bean.getName();
        row[5] = bean.getDescription();
        row[6] = bean.getOrder();
        row[7] = bean.isActive();
                
        return row;
    }

    /**
     * Find all invalidity reasons of a given DQ check.
     *
     * @param check DQ check
     * @return list of invalidity reasons
     * @throws DqdException
     */
    public List<DqdInvalidityReasonDaoBean> find(DqdRuleDaoBean check) throws DqdException {
        // Filters on dq_chck_id using check.getId(), the key of a row read by DqdRuleDao. A null
        // check throws NullPointerException before any query runs.
        Map<String, Object> params = Collections.singletonMap("dq_chck_id", (Object) check.getId());
        return find(params);
    }

}
