/*
 * Maps per-role permissions on a model, keyed by role and model id with two boolean flags, to and
 * from DqdAppRoleModelDaoBean. Rows hold role, model id, dq_result and record_sample in the order
 * getTableDefinition declares them. insert writes a row without returning a generated id, and find
 * lists every role row attached to one model.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAppRoleModelDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdModelDaoBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DqdAppRoleModelDao extends DqdDao<DqdAppRoleModelDaoBean> {

    public DqdAppRoleModelDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        final Table t = new Table("B_ROLE_MODEL");
        t.addColumn("role", String.class, 255);
        t.addColumn("model_id", long.class);

        // Role and model id together form the key, so one role has at most one row per model, and
        // the two flag columns sit outside the key.
        t.setPrimaryKeyColumn("role");
        t.setPrimaryKeyColumn("model_id");

        t.addColumn("dq_result", boolean.class);
        t.addColumn("record_sample", boolean.class);

        return t;
    }

    @Override
    protected DqdAppRoleModelDaoBean makeDaoBean(Object[] row) {
        final DqdAppRoleModelDaoBean bean = new DqdAppRoleModelDaoBean();
        bean.setRole((String) row[0]);
        bean.setModelId((Long) row[1]);
        // The flags are cast straight from the row, unlike DqdAppRoleSystemDao, which substitutes
        // true for null flag values.
        bean.setDqResult((Boolean) row[2]);
        bean.setRecordSample((Boolean) row[3]);

        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAppRoleModelDaoBean bean) {
        final Object[] row = new Object[4];
        row[0] = bean.getRole();
        row[1] = bean.getModelId();
        row[2] = bean.isDqResult();
        row[3] = bean.isRecordSample();

        return row;
    }

    @Override
    public long insert(DqdAppRoleModelDaoBean bean) throws DqdException {
        try {
            final Object[] row = makeRow(bean);
            accessor.insert(row);

            // the row carries its own key, no generated id to return
            return -1L;
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    public List<DqdAppRoleModelDaoBean> find(DqdModelDaoBean bean) throws DqdException {
        // Filters only on model_id, so the result holds one bean per role that has an entry for
        // this model, in no order set here.
        Map<String, Object> params = Collections.<String, Object>singletonMap("model_id", bean.getId());

        return find(params);
    }
}
