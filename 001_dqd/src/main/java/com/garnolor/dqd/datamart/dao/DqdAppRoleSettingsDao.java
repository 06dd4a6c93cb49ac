/*
 * Maps per-role application permissions, a role key with role-management and application-settings
 * flags, to and from DqdAppRoleSettingsDaoBean. makeRow and makeDaoBean share the column order of
 * getTableDefinition. insert writes the row through the accessor and rethrows AtaDbException as
 * DqdException.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAppRoleSettingsDaoBean;

public class DqdAppRoleSettingsDao extends DqdDao<DqdAppRoleSettingsDaoBean> {

    public DqdAppRoleSettingsDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        final Table t = new Table("B_ROLE_SETTINGS");
        t.addColumn("role", String.class, 255);
        // The role alone is the key, so each role has a single settings row holding both flags.
        t.setPrimaryKeyColumn("role");

        t.addColumn("role_management", boolean.class);
        t.addColumn("application_settings", boolean.class);

        return t;
    }

    @Override
    protected DqdAppRoleSettingsDaoBean makeDaoBean(Object[] row) {
        final DqdAppRoleSettingsDaoBean bean = new DqdAppRoleSettingsDaoBean();
        bean.setRole((String) row[0]);
        // The flags are cast straight from the row with no default, so a null column value is
        // handed to the setter as null.
        bean.setRoleManagement((Boolean) row[1]);
        bean.setApplicationSettings((Boolean) row[2]);

        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAppRoleSettingsDaoBean bean) {
        final Object[] row = new Object[3];
        row[0] = bean.getRole();
        row[1] = bean.isRoleManagement();
        // Index 2 is filled from isApplicationSetting and read back through
        // setApplicationSettings; both are tied to the application_settings column.
        row[2] = bean.isApplicationSetting();

        return row;
    }

    @Override
    public long insert(DqdAppRoleSettingsDaoBean bean) throws DqdException {
        try {
            final Object[] row = makeRow(bean);
            accessor.insert(row);

            // the row carries its own key, no generated id to return
            return -1L;
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }
}
