/*
 * Maps link rows between attributes and attribute columns, one row per pair, to and from
 * DqdAttributeRelDaoBean. Both ids form the composite key. insert writes a row without a generated
 * id, while insertIfNotExists first looks the pair up with the inherited find and inserts only
 * when nothing matches. find lists every link for one attribute column.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAttributeColDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAttributeRelDaoBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DqdAttributeRelDao extends DqdDao<DqdAttributeRelDaoBean> {

    public DqdAttributeRelDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        final Table t = new Table("BM_REL_ATT_COL");
        t.addColumn("att_id", long.class);
        t.addColumn("att_col_id", long.class);

        t.setPrimaryKeyColumn("att_id");
        // The pair together is the key, so one attribute may link to several columns and one
        // column to several attributes.
        t.setPrimaryKeyColumn("att_col_id");

        return t;
    }

    @Override
    protected DqdAttributeRelDaoBean makeDaoBean(Object[] row) {
        final DqdAttributeRelDaoBean bean = new DqdAttributeRelDaoBean();
        bean.setAttributeId((Long) row[0]);
        bean.setAttColId((Long) row[1]);

        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAttributeRelDaoBean bean) {
        final Object[] row = new Object[2];
        row[0] = bean.getAttributeId();
        row[1] = bean.getAttColId();

        return row;
    }

    @Override
    public long insert(DqdAttributeRelDaoBean bean) throws DqdException {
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
     * Both branches return -1L, because insert also returns it, so the result does not say whether
     * a row was written. When no exception is thrown, the pair exists afterwards either way.
     */
    public long insertIfNotExists(DqdAttributeRelDaoBean bean) throws DqdException {
        final Map<String, Object> params = new HashMap<>();
        params.put("att_id", bean.getAttributeId());
        params.put("att_col_id", bean.getAttColId());

        // The filter uses both key columns, so any match means this exact pair is already stored.
        final List<DqdAttributeRelDaoBean> results = find(params);
        if (results.isEmpty()) {
            return insert(bean);
        } else {
            return -1L;
        }
    }

    public List<DqdAttributeRelDaoBean> find(DqdAttributeColDaoBean attColBean) throws DqdException {
        // Filters only on att_col_id, so the result holds every attribute linked to this column.
        final Map<String, Object> params = Collections.<String, Object>singletonMap("att_col_id", attColBean.getId());

        return find(params);
    }
}
