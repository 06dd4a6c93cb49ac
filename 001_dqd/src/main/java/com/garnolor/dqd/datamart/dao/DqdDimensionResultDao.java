package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAppAlertDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdDimensionDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdDimensionResultDaoBean;

import java.util.Collections;
import java.util.List;

/**
 * Data Quality Dashboard Datamart: dimension result DAO implementation.
 */
public class DqdDimensionResultDao extends DqdDao<DqdDimensionResultDaoBean> {

    public DqdDimensionResultDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    /**
     * Column order must match the row indexes 0 to 6 in makeDaoBean and makeRow. Note that
     * dq_rslt_grp_id is index 3, not 1.
     */
    public static Table getTableDefinition() {
        Table t = new Table("D_DQ_RSLT");
        t.addColumn("dq_rslt_id", long.class);
        t.addColumn("dq_rslt_cd", String.class, 255);
        t.addColumn("dq_rslt_nm", String.class, 255);
        // This column links each result to a row of D_DQ_RSLT_GRP, and both find methods query by
        // it.
        t.addColumn("dq_rslt_grp_id", long.class);
        t.addColumn("dq_rslt_dsc", String.class, 2047);
        t.addColumn("dq_rslt_order", long.class);
        t.addColumn("is_active", boolean.class);

        t.setPrimaryKeyColumn("dq_rslt_id");
        return t;
    }

    @Override
    protected DqdDimensionResultDaoBean makeDaoBean(Object[] row) {
        DqdDimensionResultDaoBean bean = new DqdDimensionResultDaoBean();
        bean.setId((Long) row[0]);
        bean.setCode((String) row[1]);
        bean.setName((String) row[2]);
        bean.setDimensionId((Long) row[3]);
        bean.setDescription((String) row[4]);
        bean.setOrder((Long) row[5]);
        bean.setActive((Boolean) row[6]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdDimensionResultDaoBean bean) {
        Object[] row = new Object[7];
        row[0] = bean.getId();
        row[1] = bean.getCode();
        row[2] = bean.getName();
        row[3] = bean.getDimensionId();
        row[4] = bean.getDescription();
        row[5] = bean.getOrder();
        row[6] = bean.isActive();
        return row;
    }

    /**
     * Find result dimensions for provided dimension.
     *
     * @param dimBean dimension to find result dimensions for
     * @return list of found result dimensions for provided dimension
     * @throws DqdException if exception is thrown during loading the data
     */
    public List<DqdDimensionResultDaoBean> find(DqdDimensionDaoBean dimBean) throws DqdException {
        return find("dq_rslt_grp_id", dimBean.getId());
    }

    /**
     * Find result dimensions for alert.
     *
     * @param alertBean alert to get results dimensions for
     * @return list of found result dimensions for provided {@code alertBean}
     * @throws DqdException if exception is thrown during loading the data
     */
    public List<DqdDimensionResultDaoBean> find(DqdAppAlertDaoBean alertBean) throws DqdException {
        // The alert's threshold type holds a result ID as decimal text. parseLong throws
        // NumberFormatException if that text is null or not numeric, for example "abc".
        DqdDimensionResultDaoBean resBean = findFirst("dq_rslt_id", Long.parseLong(alertBean.getTresholdType()));
        // An unknown result ID gives an empty list instead of an error.
        if (resBean == null) {
            return Collections.emptyList();
        }
        // This returns every result in the same group as the alert's result, including that result
        // itself.
        return find("dq_rslt_grp_id", resBean.getDimensionId());
    }
}
