/*
 * Maps rows of D_MENTT to DqdMasterEntityDaoBean objects and back, and lists the children of one
 * master entity. Rows form a hierarchy through mentt_prnt_id, which holds the mentt_id of another
 * row. getTableDefinition, makeDaoBean and makeRow share one six-column order, with mentt_id as
 * the key.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdMasterEntityDaoBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * DAO for {@code d_mentt} table
 *
 */
public class DqdMasterEntityDao extends DqdDao<DqdMasterEntityDaoBean>{

    public DqdMasterEntityDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }
    
    public static Table getTableDefinition() {
        Table t = new Table("D_MENTT");
        t.addColumn("mentt_id", Long.TYPE);
        // The code column is 2047 characters wide, while the name is limited to 255.
        t.addColumn("mentt_cd", String.class, 2047);
        t.addColumn("mentt_nm", String.class, 255);
        t.addColumn("mentt_order", Long.TYPE);
        t.addColumn("mentt_prnt_id", Long.TYPE);
        t.addColumn("is_active", Boolean.TYPE);
        
        t.setPrimaryKeyColumn("mentt_id");
        
        return t;
    }
    
    @Override
    protected DqdMasterEntityDaoBean makeDaoBean(Object[] row) {
        DqdMasterEntityDaoBean bean = new DqdMasterEntityDaoBean();
        bean.setId((Long)row[0]);
        bean.setCode((String)row[1]);
        bean.setName((String)row[2]);
        bean.setOrder((Long)row[3]);
        // A null mentt_prnt_id cell passes through the cast unchanged, so parentId is null for
        // such rows.
        bean.setParentId((Long)row[4]);
        bean.setActive((Boolean)row[5]);
        
        return bean;
    }
    
    @Override
    protected Object[] makeRow(DqdMasterEntityDaoBean bean) {
        Object[] row = new Object[6];
        row[0]=bean.getId();
        row[1]=bean.getCode();
        row[2]=bean. getName();
        row[3]=bean. getOrder();
        row[4]=bean.getParentId();
        row[5]=bean.isActive();
        
        return row;
    }

    /**
     * Returns only direct children, meaning rows whose mentt_prnt_id equals the parent's id.
     * Walking the whole tree means calling this again for each child. A null parent throws
     * NullPointerException.
     */
    public List<DqdMasterEntityDaoBean> find(DqdMasterEntityDaoBean parent) throws DqdException{
        Map<String, Object> params = Collections.singletonMap("mentt_prnt_id", (Object)parent.getId());
        return find(params);
    }  
}
