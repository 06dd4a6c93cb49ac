/*
 * Converts rows of the D_REL_AGRG_CHCK_INSTC table, which link a rule instance ID to an
 * aggregation ID with an integer order, to and from DqdRuleInstanceRelDaoBean objects. The column
 * order declared in getTableDefinition is the index order that makeDaoBean reads and makeRow
 * writes, so the three methods must change together. Queries go through the DqdDao base and its
 * accessor. This class adds a lookup by aggregation and an insert that returns no key.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAggregationDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdRuleInstanceRelDaoBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Data access object for {@link DqdRuleInstanceRelDaoBean}.
 */
public class DqdRuleInstanceRelDao extends DqdDao<DqdRuleInstanceRelDaoBean> {

    public DqdRuleInstanceRelDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        Table t = new Table("D_REL_AGRG_CHCK_INSTC");
        t.addColumn("dq_chck_instc_id", Long.TYPE);
        t.addColumn("dq_agrg_id", Long.TYPE);
        t.addColumn("dq_chck_order", Integer.TYPE);
        t.setPrimaryKeyColumn("dq_chck_instc_id");
        t.setPrimaryKeyColumn("dq_agrg_id");
        return t;
    }

    @Override
    protected DqdRuleInstanceRelDaoBean makeDaoBean(Object[] row) {
        DqdRuleInstanceRelDaoBean bean = new DqdRuleInstanceRelDaoBean();
        // Row positions 0, 1 and 2 follow the column order of getTableDefinition. A value of
        // another type than Long, Long and Integer fails here with a ClassCastException.
        bean.setRuleInstanceId((Long) row[0]);
        bean.setAggregationId((Long) row[1]);
        bean.setOrder((Integer) row[2]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdRuleInstanceRelDaoBean bean) {
        // The array length of three matches the three declared columns, and each slot uses the
        // same index that makeDaoBean reads back.
        Object[] row = new Object[3];
        row[0] = bean.getRuleInstanceId();
        row[1] = bean.getAggregationId();
        row[2] = bean.getOrder();
        return row;
    }

    @Override
    public long insert(DqdRuleInstanceRelDaoBean bean) throws DqdException {
        try {
            Object[] row = makeRow(bean);
            // The row is written exactly as makeRow builds it. No generated key is read back, so
            // callers cannot use the return value to find the row.
            accessor.insert(row);
            // One relation only, use obviously invalid ID.
            return -1;
        } catch (AtaDbException e) {
            // Any AtaDbException from the accessor reaches callers only as the DqdException built
            // by wrapException.
            throw wrapException(e);
        }
    }

    /**
     * Finds relations with given aggregation bean.
     *
     * @param aggBean aggregation
     * @return list of relations
     * @throws DqdException  the error that occured during the search
     */
    public List<DqdRuleInstanceRelDaoBean> find(DqdAggregationDaoBean aggBean) throws DqdException {
        // Filters only on dq_agrg_id, so every rule-instance link of the aggregation is returned
        // whatever its instance ID. aggBean must not be null, because getId is called on it
        // directly.
        Map<String, Object> params = Collections.singletonMap("dq_agrg_id", aggBean.getId());
        return find(params);
    }
}
