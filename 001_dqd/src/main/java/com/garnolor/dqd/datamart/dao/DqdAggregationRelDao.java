/*
 * Stores the link rows between aggregations and master entities in D_REL_MENTT_AGRG. The key is
 * the pair of ids, and the table has no generated id, so insert is overridden to write the row
 * directly. find lists the links that belong to one master entity.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAggregationRelDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdMasterEntityDaoBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DqdAggregationRelDao extends DqdDao<DqdAggregationRelDaoBean> {
    public DqdAggregationRelDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        // The two setPrimaryKeyColumn calls make the primary key the pair of ids.
        Table t = new Table("D_REL_MENTT_AGRG");
        t.addColumn("dq_agrg_id", long.class);
        t.addColumn("mentt_id", long.class);
        t.setPrimaryKeyColumn("dq_agrg_id");
        t.setPrimaryKeyColumn("mentt_id");
        return t;
    }

    @Override
    protected DqdAggregationRelDaoBean makeDaoBean(Object[] row) {
        DqdAggregationRelDaoBean bean = new DqdAggregationRelDaoBean();
        bean.setAggregationId((Long)row[0]);
        bean.setMasterEntityId((Long)row[1]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAggregationRelDaoBean bean) {
        Object[] row = new Object[2];
        row[0] = bean.getAggregationId();
        row[1] = bean.getMasterEntityId();
        return row;
    }

    @Override
    public long insert(DqdAggregationRelDaoBean bean) throws DqdException {
        try {
            Object[] row = makeRow(bean);
            accessor.insert(row);
            return -1;
        }
        catch (AtaDbException e) {
            // Database errors are converted to DqdException by the inherited wrapException.
            throw wrapException(e);
        }
    }

    /**
     * Queries only by master entity id, so it returns every aggregation linked to that entity.
     */
    public List<DqdAggregationRelDaoBean> find(DqdMasterEntityDaoBean meBean) throws DqdException {
        Map<String, Object> params = Collections.singletonMap("mentt_id", meBean.getId());
        return find(params);
    }
}
