/*
 * Maps rows of the T_D_DIM table to DqdFilterDaoBean objects and back, and looks up the filters of
 * one model. getTableDefinition declares seven columns with "id" as the primary key. makeDaoBean
 * and makeRow read and write the same seven positions in that declared order, so all three must
 * change together. Querying is left to the inherited find, which is given a one-entry
 * column-to-value map.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdFilterDaoBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *
 * DAO for {@code t_d_dim} table
 *
 */
public class DqdFilterDao extends DqdDao<DqdFilterDaoBean> {

    public DqdFilterDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }
    
    public static Table getTableDefinition() {
        Table t = new Table("T_D_DIM");
        t.addColumn("id", Long.TYPE);
        t.addColumn("model_id", Long.TYPE);
        t.addColumn("att_id", Long.TYPE);
        t.addColumn("att_cd", String.class, 255);
        t.addColumn("filter_label", String.class, 255);
        t.addColumn("filter_order", Long.TYPE);
        t.addColumn("is_active", Boolean.TYPE);
        
        t.setPrimaryKeyColumn("id");
        
        return t;
        
    }
    
    @Override
    protected DqdFilterDaoBean makeDaoBean(Object[] row) {
        DqdFilterDaoBean bean = new DqdFilterDaoBean(); 
        
        // Each cast follows the column type declared above. A null cell gives a null bean field,
        // while a value of another type throws ClassCastException.
        bean.setId((Long)row[0] );
        bean.setModelId((Long)row[1]);
        bean.setAttId((Long)row[2]);
        bean.setAttCd((String)row[3]);
        bean.setLabel((String)row[4]);
        bean. setOrder((Long)row[5]);
        bean.setActive((Boolean)row[6]); 
        
        return bean;
    }
    
    @Override
    protected Object[] makeRow(DqdFilterDaoBean bean) {
        Object[] row = new Object[7];
        row[0] = bean.getId();
        row[1] = bean.getModelId();
        row[2]= bean.getAttId();
        row[3] = bean.getAttCd();
        row[4] = bean.getLabel();
        row[5] = bean. getOrder();
        row[6] = bean.isActive();
                
        return row;
    }

    /**
     * Find all filters of a given model.
     *
     * @param modelId identifier for the model
     * @return list of table filters
     * @throws DqdException
     */
    public List<DqdFilterDaoBean> find(Long modelId) throws DqdException {
        // The cast to Object makes singletonMap return a Map<String, Object>. The map is immutable
        // and filters on model_id only.
        Map<String, Object> params = Collections.singletonMap("model_id", (Object) modelId);
        return find(params);
    }
  
}
