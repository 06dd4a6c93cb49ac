/*
 * Maps aggregation definitions to and from rows of the D_DQ_AGRG table, and queries them by parent
 * or by model. Aggregations form a tree through dq_agrg_prnt_id, and a row whose parent is null is
 * a top-level node of its model. makeDaoBean and makeRow use the same eight-position column order
 * as getTableDefinition.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAggregationDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdModelDaoBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DqdAggregationDao extends DqdDao<DqdAggregationDaoBean> {
    public DqdAggregationDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    /**
     * Column order here fixes the array index used for each field in makeDaoBean and makeRow, so a
     * column must be added in all three places at the same position.
     */
    public static Table getTableDefinition() {
        Table t = new Table("D_DQ_AGRG");
        t.addColumn("dq_agrg_id", long.class);
        t.addColumn("system_id", long.class);
        t.addColumn("dq_agrg_prnt_id", long.class);
        t.addColumn("model_id", long.class);
        t.addColumn("dq_agrg_cd", String.class, 2047);
        t.addColumn("dq_agrg_nm", String.class, 255);
        t.addColumn("dq_agrg_order", int.class);
        t.addColumn("is_active", boolean.class);
        t.setPrimaryKeyColumn("dq_agrg_id");
        return t;
    }

    @Override
    protected DqdAggregationDaoBean makeDaoBean(Object[] row) {
        DqdAggregationDaoBean bean = new DqdAggregationDaoBean();
        // Each cast assumes that the accessor returns boxed values matching the declared column
        // types.
        bean.setId((Long)row[0]);
        bean.setSystemId((Long)row[1]);
        bean.setParentId((Long)row[2]);
        bean.setModelId((Long)row[3]);
        bean.setCode((String)row[4]);
        bean.setName((String)row[5]);
        bean.setOrder((Integer)row[6]);
        bean.setActive((Boolean)row[7]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAggregationDaoBean bean) {
        Object[] row = new Object[8];
        row[0] = bean.getId();
        row[1] = bean.getSystemId();
        row[2] = bean.getParentId();
        row[3] = bean.getModelId();
        row[4] = bean.getCode();
        row[5] = bean.getName();
        row[6] = bean.getOrder();
        row[7] = bean.isActive();
        return row;
    }

    /**
     * Finds the children of the given aggregation, meaning the rows whose parent id equals its id.
     */
    public List<DqdAggregationDaoBean> find(DqdAggregationDaoBean aggregationBean) throws DqdException {
        Map<String, Object> params = Collections.singletonMap("dq_agrg_prnt_id", aggregationBean.getId());
        return find(params);
    }

    /**
     * The parent id is put with a null value, so the query asks for rows with no parent, which are
     * the model's top-level aggregations; findFirst returns one of them.
     */
    public DqdAggregationDaoBean findTop(DqdModelDaoBean modelBean) throws DqdException {
        Map<String, Object> params = new HashMap<>();
        params.put("model_id", modelBean.getId());
        params.put("dq_agrg_prnt_id", null);
        return findFirst(params);
    }

    /**
     * Returns every aggregation of the model, whatever its level in the tree.
     */
    public List<DqdAggregationDaoBean> findAll(DqdModelDaoBean modelBean) throws DqdException {
        Map<String, Object> params = new HashMap<>();
        params.put("model_id", modelBean.getId());

        return find(params);
    }
}
