/*
 * Maps rows of D_DQ_CHCK_INSTC to DqdRuleInstanceDaoBean objects and back, and lists instances by
 * entity or by model. Each row links a dq_chck_id to model_id, tbl_id, ssystem_id and att_id
 * values. getTableDefinition declares eleven columns keyed by dq_chck_instc_id, and makeDaoBean
 * and makeRow use positions 0 to 10 in the same order. Both finders build a one-entry filter map
 * and pass it to the inherited find.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdEntityDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdModelDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdRuleInstanceDaoBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * DAO for {@code D_DQ_CHCK_INSTC} table.
 *
 */
public class DqdRuleInstanceDao extends DqdDao<DqdRuleInstanceDaoBean> {

    public DqdRuleInstanceDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }
    
    public static Table getTableDefinition() {
        
        Table t = new Table("D_DQ_CHCK_INSTC");
        t.addColumn("dq_chck_instc_id", Long.TYPE);
        t.addColumn("model_id", Long.TYPE);
        t.addColumn("tbl_id", Long.TYPE);
        t.addColumn("ssystem_id", Long.TYPE);
        // dq_chck_id is the key column of D_DQ_CHCK read by DqdRuleDao. dq_chck_instc_id is the
        // value that F_DQ_CHCK rows carry and that DqdFactRuleDao.find filters on.
        t.addColumn("dq_chck_id", Long.TYPE);
        t.addColumn("dq_chck_instc_cd", String.class, 2047);
        t.addColumn("dq_chck_instc_nm", String.class, 255);
        t.addColumn("att_id", Long.TYPE);
        t.addColumn("att_col_id", Long.TYPE);
        t.addColumn("dq_chck_order", Long.TYPE);
        t.addColumn("is_active", Boolean.TYPE);
        
        t.setPrimaryKeyColumn("dq_chck_instc_id");
        
        return t;
        
    }
    
    /**
     * Create Simple bean instance from given result set.
     * 
     * @param row        database result set row array
     * @return simple bean representing given row of data
     */
    @Override
    protected DqdRuleInstanceDaoBean makeDaoBean(Object[] row) {
        DqdRuleInstanceDaoBean bean = new DqdRuleInstanceDaoBean();

        bean.setId((Long)row[0]);
        bean.setModelId((Long)row[1]);
        // The tbl_id column goes into entityId, so an instance's entity is the BM_TBL row with
        // that tbl_id.
        bean.setEntityId((Long)row[2]);
        bean.setSystemId((Long)row[3]);
        bean.setRuleId((Long)row[4]);
        bean.setCode((String)row[5]);
        bean.setName((String)row[6]);
        bean.setAttributeId((Long)row[7]);
        bean.setAttributeColId((Long)row[8]);
        bean.setOrder((Long)row[9]);
        bean.setActive((Boolean)row[10]);
        
        return bean;
    }
    
    @Override
    protected Object[] makeRow(DqdRuleInstanceDaoBean bean) {
        Object[] row = new Object[11];
        row[0] =    bean.getId();
        row[1] = bean.getModelId();
        row[2] = bean.getEntityId();
        row[3] = bean.getSystemId();
        row[4] = bean.getRuleId();
        row[5] = bean.getCode();
        row[6] = bean.getName();
        row[7] = bean.getAttributeId();
        row[8] = bean.getAttributeColId();
        row[9] = bean.getOrder();
        row[10] = bean.isActive();
                
        return row;
    }

    /**
     * Find rule instances of an entity.
     *
     * @param entity target entity
     * @return all rule instances relating to an entity
     * @throws DqdException
     */
    public List<DqdRuleInstanceDaoBean> find(DqdEntityDaoBean entity) throws DqdException {
        // Matches tbl_id against entity.getId(), which DqdModelEntityDao fills from tbl_id. For
        // example, an entity read with tbl_id 7 returns the instances whose tbl_id is 7.
        Map<String, Object> params = Collections.singletonMap("tbl_id", (Object) entity.getId());
        return find(params);
    }
    
    /**
     * Find rule instances of a model.
     *
     * @param model target model
     * @return all its rule instances
     * @throws DqdException
     */
    public List<DqdRuleInstanceDaoBean> find(DqdModelDaoBean model) throws DqdException {
        // Matches model_id, so every instance of the model is returned whatever its tbl_id. The
        // static type of the argument decides which overload runs. A null bean variable of either
        // type throws NullPointerException.
        Map<String, Object> params = Collections.singletonMap("model_id", (Object) model.getId());
        return find(params);
    }
    
}
