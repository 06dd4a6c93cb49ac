/*
 * Maps rows of D_DQ_CHCK, the DQ check definitions, to DqdRuleDaoBean objects and back.
 * getTableDefinition declares nine columns keyed by dq_chck_id. makeDaoBean and makeRow read and
 * write positions 0 to 8 in that same order. No finder is declared here, so lookups rely on what
 * DqdDao provides.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdRuleDaoBean;

/**
 * DAO for {@code D_DQ_CHCK} table.
 *
 */
public class DqdRuleDao extends DqdDao<DqdRuleDaoBean>{

    public DqdRuleDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }
    
    public static Table getTableDefinition() {
        
        Table t = new Table("D_DQ_CHCK");
        t.addColumn("dq_chck_id", Long.TYPE);
        t.addColumn("dq_chck_cd", String.class, 255);
        t.addColumn("dq_chck_nm", String.class, 255);
        t.addColumn("dq_chck_dsc", String.class, 2047);
        t.addColumn("dq_chck_dsc_detail", String.class, 2047);
        // The check type and implementation strings are each capped at 64 characters.
        t.addColumn("dq_chck_tp", String.class, 64);
        // dq_rslt_grp_id is the same column that F_DQ_CHCK filters on in DqdFactRuleDao.find.
        t.addColumn("dq_rslt_grp_id", Long.TYPE);
        t.addColumn("is_active", Boolean.TYPE);
        t.addColumn("dq_chck_impl", String.class, 64);
        
        t.setPrimaryKeyColumn("dq_chck_id");
        
        return t;
        
    }

    @Override
    protected DqdRuleDaoBean makeDaoBean(Object[] row) {
        DqdRuleDaoBean bean = new DqdRuleDaoBean();
        bean.setId((Long)row[0]);
        bean.setCode((String)row[1]);
        bean.setName((String)row[2]);
        bean.setDescription((String)row[3]); 
        bean.setDescriptionDetail((String)row[4]);
        bean.setRuleType((String)row[5]);
        bean.setResultGroupId((Long)row[6]);
        bean.setActive((Boolean)row[7]);
        bean.setRuleImplementation((String)row[8]);
        
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdRuleDaoBean bean) {
        // There is one slot per declared column. is_active comes from isActive(), and dq_chck_impl
        // goes last to match its position in the definition.
        Object[] row=new Object[9];   
        row[0]=bean.getId();
        row[1]=bean.getCode();
        row[2]=bean.getName();
        row[3]=bean.getDescription();
        row[4]=bean.getDescriptionDetail();
        row[5]=bean.getRuleType();
        row[6]=bean.getResultGroupId();
        row[7]=bean.isActive();
        row[8]=bean.getRuleImplementation();
        return row;
    }

   
    
}
