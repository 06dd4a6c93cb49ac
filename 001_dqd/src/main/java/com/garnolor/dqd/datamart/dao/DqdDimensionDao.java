/*
 * Converts between rows of the D_DQ_RSLT_GRP table and DqdDimensionDaoBean objects for the DqdDao
 * base class. getTableDefinition fixes seven columns with dq_rslt_grp_id as primary key, and
 * makeDaoBean and makeRow read and write them by the same array positions, so the three must stay
 * in step.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdDimensionDaoBean;

/**
 * Data Quality Dashboard Datamart: dimension DAO implementation.
 */
public class DqdDimensionDao extends DqdDao<DqdDimensionDaoBean> {

    public DqdDimensionDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        // Column order here sets the array indices: 0 is the id, 5 the order value, 6 the active
        // flag; reordering or adding a column means changing makeDaoBean and makeRow as well.
        Table t = new Table("D_DQ_RSLT_GRP");
        t.addColumn("dq_rslt_grp_id", long.class);
        t.addColumn("dq_rslt_grp_cd", String.class, 255);
        t.addColumn("dq_rslt_grp_nm", String.class, 255);
        t.addColumn("dq_rslt_grp_tp", String.class, 255);
        t.addColumn("dq_rslt_grp_dsc", String.class, 2047);
        t.addColumn("dq_rslt_grp_order", long.class);
        t.addColumn("is_active", boolean.class);

        t.setPrimaryKeyColumn("dq_rslt_grp_id");
        return t;
    }

    @Override
    protected DqdDimensionDaoBean makeDaoBean(Object[] row) {

        DqdDimensionDaoBean bean = new DqdDimensionDaoBean();
        bean.setId((Long) row[0]);
        bean.setCode((String) row[1]);
        bean.setName((String) row[2]);
        bean.setType((String) row[3]);
        bean.setDescription((String) row[4]);
        bean.setOrder((Long) row[5]);
        bean.setActive((Boolean) row[6]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdDimensionDaoBean bean) {
        // Array length must equal the column count of getTableDefinition, seven here.
        Object[] row = new Object[7];
        row[0] = bean.getId();
        row[1] = bean.getCode();
        row[2] = bean.getName();
        row[3] = bean.getType();
        row[4] = bean.getDescription();
        row[5] = bean.getOrder();
        row[6] = bean.isActive();
        return row;
    }
}
