/*
 * Converts dashboard rows of seven positional values to and from DqdAppDashboardDaoBean and
 * declares no table or insert of its own. DqdAppUserDashboardDao extends it and supplies the table
 * whose column order these indices follow.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAppDashboardDaoBean;

public class DqdAppDashboardDao extends DqdDao<DqdAppDashboardDaoBean> {

    public DqdAppDashboardDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    @Override
    protected DqdAppDashboardDaoBean makeDaoBean(Object[] row) {
        final DqdAppDashboardDaoBean bean = new DqdAppDashboardDaoBean();
        bean.setId((Long) row[0]);
        bean.setUserId((String) row[1]);
        bean.setType((String) row[2]);
        bean.setLocation((String) row[3]);
        bean.setAggregationId((Long) row[4]);
        bean.setOptions((String) row[5]);
        bean.setPosition((Long) row[6]);

        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAppDashboardDaoBean bean) {
        // The order must match makeDaoBean and the subclass table: id, user id, type, location,
        // aggregation id, options, position. Reordering either side swaps values between columns.
        final Object[] row = new Object[7];
        row[0] = bean.getId();
        row[1] = bean.getUserId();
        row[2] = bean.getType();
        row[3] = bean.getLocation();
        row[4] = bean.getAggregationId();
        row[5] = bean.getOptions();
        row[6] = bean.getPosition();

        return row;
    }
}
