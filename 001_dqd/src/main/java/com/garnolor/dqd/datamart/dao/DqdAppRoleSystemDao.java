/*
 * Maps per-role permissions on a system, keyed by role and system id with dq_result and
 * record_sample flags, to and from DqdAppRoleSystemDaoBean. It mirrors DqdAppRoleModelDao with a
 * system id column in place of the model id, except that reading a row defaults missing flags.
 * find lists the role rows attached to one system, and insert writes a row through the accessor.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAppRoleSystemDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdSystemDaoBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DqdAppRoleSystemDao extends DqdDao<DqdAppRoleSystemDaoBean> {

    public DqdAppRoleSystemDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        final Table t = new Table("B_ROLE_SYSTEM");
        t.addColumn("role", String.class, 255);
        // The column is spelled ssystem_id here and in find, and both must keep the same spelling
        // for the filter to match.
        t.addColumn("ssystem_id", long.class);

        t.setPrimaryKeyColumn("role");
        t.setPrimaryKeyColumn("ssystem_id");

        t.addColumn("dq_result", boolean.class);
        t.addColumn("record_sample", boolean.class);

        return t;
    }

    @Override
    protected DqdAppRoleSystemDaoBean makeDaoBean(Object[] row) {
        final DqdAppRoleSystemDaoBean bean = new DqdAppRoleSystemDaoBean();
        bean.setRole((String) row[0]);
        bean.setSystemId((Long) row[1]);
        // nullable flags, null is true
        bean.setDqResult(row[2] != null ? (Boolean) row[2] : true);
        // For a row of [role, 5L, null, false], dq result becomes true and record sample false,
        // since only a null flag takes the default.
        bean.setRecordSample(row[3] != null ? (Boolean) row[3] : true);

        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAppRoleSystemDaoBean bean) {
        final Object[] row = new Object[4];
        row[0] = bean.getRole();
        row[1] = bean.getSystemId();
        // Writing stores whatever the bean's flags hold, so a flag that defaulted to true on read
        // is stored as true when this bean is written.
        row[2] = bean.isDqResult();
        row[3] = bean.isRecordSample();

        return row;
    }

    @Override
    public long insert(DqdAppRoleSystemDaoBean bean) throws DqdException {
        try {
            final Object[] row = makeRow(bean);
            accessor.insert(row);

            // the row carries its own key, no generated id to return
            return -1L;
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    public List<DqdAppRoleSystemDaoBean> find(DqdSystemDaoBean systemBean) throws DqdException {
        // Filters only on ssystem_id, giving one bean per role that has an entry for this system.
        Map<String, Object> params = Collections.<String, Object>singletonMap("ssystem_id", systemBean.getId());

        return find(params);
    }
}
