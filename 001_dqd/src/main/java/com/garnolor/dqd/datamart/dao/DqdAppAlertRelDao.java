/*
 * Manages links between alerts and dimension combinations in B_REL_ALERT_T_F_DIM, whose key is the
 * pair of ids. The table has no generated key, so insert writes the row directly and returns -1.
 * delete and find both work on every link of one alert, which lets callers replace an alert's
 * links by deleting them and inserting them again.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbOrderBy;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAppAlertDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAppAlertRelDaoBean;

import java.util.List;

public class DqdAppAlertRelDao extends DqdDao<DqdAppAlertRelDaoBean> {

    public DqdAppAlertRelDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        // The primary key is the pair of alert id and dimension-combination id, so one alert can
        // link to many combinations.
        Table t = new Table("B_REL_ALERT_T_F_DIM");
        t.addColumn("b_alert_id", long.class);
        t.addColumn("dim_comb_id", long.class);
        t.setPrimaryKeyColumn("b_alert_id");
        t.setPrimaryKeyColumn("dim_comb_id");
        return t;
    }

    @Override
    protected DqdAppAlertRelDaoBean makeDaoBean(Object[] row) {
        DqdAppAlertRelDaoBean bean = new DqdAppAlertRelDaoBean();
        bean.setAlertId((Long)row[0]);
        bean.setDimCombId((Long)row[1]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAppAlertRelDaoBean bean) {
        Object[] row = new Object[2];
        row[0] = bean.getAlertId();
        row[1] = bean.getDimCombId();
        return row;
    }

    @Override
    public long insert(DqdAppAlertRelDaoBean bean) throws DqdException {
        try {
            Object[] row = makeRow(bean);
            accessor.insert(row);
            return -1;
        }
        catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Deletes every link row of the given alert, not one single pair.
     */
    public void delete(DqdAppAlertDaoBean alert) throws DqdException {
        try {
            AtaDbQueryParameters params = new AtaDbQueryParameters("b_alert_id", alert.getId());
            accessor.delete(params);
        }
        catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns all links of the alert, sorted by dimension-combination id so that the order is the
     * same on every call.
     */
    public List<DqdAppAlertRelDaoBean> find(DqdAppAlertDaoBean alert) throws DqdException {
        AtaDbQueryParameters params = new AtaDbQueryParameters("b_alert_id", alert.getId());
        return find(params, new AtaDbOrderBy("dim_comb_id"));
    }
}
