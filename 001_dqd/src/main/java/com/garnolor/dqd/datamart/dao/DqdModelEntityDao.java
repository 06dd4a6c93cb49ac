/*
 * Maps rows of BM_TBL, the entities of a model, to DqdEntityDaoBean objects and back, and lists
 * the entities owned by one model. The four columns keep the same order in getTableDefinition,
 * makeDaoBean and makeRow, with tbl_id as the key. That tbl_id is the value DqdRuleInstanceDao
 * matches when it finds the rule instances of an entity.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdEntityDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdModelDaoBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for {@code BM_TBL} table
 *
 */
public class DqdModelEntityDao extends DqdDao<DqdEntityDaoBean>{

    public DqdModelEntityDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }
    
    public static Table getTableDefinition() {
        Table t = new Table("BM_TBL");
        t.addColumn("tbl_id", Long.TYPE);
        t.addColumn("tbl_nm", String.class, 128);
        t.addColumn("model_id", Long.TYPE);
        // prnt_id lets one row refer to another row's tbl_id, and model_id ties the row to its
        // model.
        t.addColumn("prnt_id", Long.TYPE);
        
        t.setPrimaryKeyColumn("tbl_id");
        
        return t;
    }
    
    @Override
    protected DqdEntityDaoBean makeDaoBean(Object[] row) {
        DqdEntityDaoBean bean = new DqdEntityDaoBean();
        bean.setId((Long)row[0]); 
        bean.setName((String)row[1]); 
        bean.setModelId((Long)row[2]); 
        bean.setParentId((Long)row[3]);
        
        return bean;
    }
    
    @Override
    protected Object[] makeRow(DqdEntityDaoBean bean) {
        Object[] row = new Object[4];
        row[0] = bean.getId();
        row[1] = bean.getName();
        row[2] = bean.getModelId();
        row[3] = bean.getParentId();
        
        return row;
    }

    /**
     * Find entities of a given model.
     *
     * @param parent model owning the entities
     * @return all entities of the model
     * @throws DqdException
     */
    public List<DqdEntityDaoBean> find(DqdModelDaoBean parent) throws DqdException {
        // A mutable HashMap carries the single model_id filter. Only entities whose model_id
        // equals the parent's id are returned, and a null parent throws NullPointerException.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("model_id", parent.getId());
        return find(params);
    }
    
}
