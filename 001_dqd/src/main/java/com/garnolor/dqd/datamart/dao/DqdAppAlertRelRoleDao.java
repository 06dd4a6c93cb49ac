/*
 * Maps link rows between alerts and roles, one row per alert and role pair, to and from
 * DqdAppAlertRelRoleDaoBean. getTableDefinition describes a two-column table with a composite key
 * and a foreign key to the alert table. makeRow and makeDaoBean convert beans to positional rows
 * and back, in that same column order. insert writes a link, and delete and find remove or list
 * one alert's links by filtering on the alert id column.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbOrderBy;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbTable;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAppAlertDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAppAlertRelRoleDaoBean;

import java.util.List;

public class DqdAppAlertRelRoleDao extends DqdDao<DqdAppAlertRelRoleDaoBean> {

    public static final String ALERT_ID_COLUMN = "b_alert_id";
    public static final String ROLE_COLUMN = "role";

    public DqdAppAlertRelRoleDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    /**
     * The foreign key is built against a fresh copy of the alert table definition, renamed to the
     * given table's full name, so the reference follows whatever name the caller's alert table
     * has. The referenced column must also be named b_alert_id.
     */
    public static Table getTableDefinition(AtaDbTable appAlertDaoTable) {
        final Table t = new Table("B_REL_ALERT_ROLE");
        t.addColumn(ALERT_ID_COLUMN, long.class);
        t.addColumn(ROLE_COLUMN, String.class);
        t.setPrimaryKeyColumn(ALERT_ID_COLUMN);
        t.setPrimaryKeyColumn(ROLE_COLUMN);

        final Table tableDefinition = DqdAppAlertDao.getTableDefinition();
        tableDefinition.setName(appAlertDaoTable.getFullName());
        final Table.FKey fKey = t.addFKey(tableDefinition);
        fKey.addReference(ALERT_ID_COLUMN, ALERT_ID_COLUMN);

        return t;
    }

    @Override
    protected DqdAppAlertRelRoleDaoBean makeDaoBean(Object[] row) {
        // Index 0 is the alert id and index 1 the role, the order the table definition declares
        // and makeRow writes.
        return new DqdAppAlertRelRoleDaoBean((Long) row[0], (String) row[1]);
    }

    @Override
    protected Object[] makeRow(DqdAppAlertRelRoleDaoBean bean) {
        final Object[] row = new Object[2];
        row[0] = bean.getAlertId();
        row[1] = bean.getRole();

        return row;
    }

    @Override
    public long insert(DqdAppAlertRelRoleDaoBean bean) throws DqdException {
        try {
            final Object[] row = makeRow(bean);
            accessor.insert(row);

            // the row carries its own key, no generated id to return
            return -1L;
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Removes every role row whose alert id equals this alert's id, so all of the alert's role
     * links go in one call.
     */
    public void delete(DqdAppAlertDaoBean alert) throws DqdException {
        try {
            final AtaDbQueryParameters params = new AtaDbQueryParameters(ALERT_ID_COLUMN, alert.getId());

            accessor.delete(params);
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the alert's role links sorted by the role column.
     */
    public List<DqdAppAlertRelRoleDaoBean> find(DqdAppAlertDaoBean alert) throws DqdException {
        final AtaDbQueryParameters params = new AtaDbQueryParameters(ALERT_ID_COLUMN, alert.getId());

        return find(params, new AtaDbOrderBy(ROLE_COLUMN));
    }
}
