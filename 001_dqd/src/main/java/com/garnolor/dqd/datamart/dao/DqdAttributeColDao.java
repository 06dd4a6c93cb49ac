/*
 * Maps attribute column entries, each an id with a code and a name, to and from
 * DqdAttributeColDaoBean, and offers two single-row lookups. Row indices follow the column order
 * of getTableDefinition. Both lookups build a one-entry filter and hand it to the inherited
 * findFirst.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAttributeColDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdRuleInstanceDaoBean;

import java.util.Collections;
import java.util.Map;

public class DqdAttributeColDao extends DqdDao<DqdAttributeColDaoBean> {

    public DqdAttributeColDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        final Table t = new Table("BM_ATT_COL");
        t.addColumn("att_col_id", long.class);
        t.addColumn("att_col_cd", String.class, 255);
        t.addColumn("att_col_nm", String.class, 255);

        t.setPrimaryKeyColumn("att_col_id");

        return t;
    }

    @Override
    protected DqdAttributeColDaoBean makeDaoBean(Object[] row) {
        final DqdAttributeColDaoBean bean = new DqdAttributeColDaoBean();
        bean.setId((Long) row[0]);
        bean.setCode((String) row[1]);
        bean.setName((String) row[2]);

        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAttributeColDaoBean bean) {
        final Object[] row = new Object[3];
        row[0] = bean.getId();
        row[1] = bean.getCode();
        row[2] = bean.getName();

        return row;
    }

    public DqdAttributeColDaoBean find(DqdRuleInstanceDaoBean ruleInstanceBean) throws DqdException {
        // Follows a rule instance's attribute column id to its entry. The id is the table key, so
        // at most one row can match.
        final Map<String, Object> params = Collections.<String, Object>singletonMap("att_col_id", ruleInstanceBean.getAttributeColId());

        return findFirst(params);
    }

    public DqdAttributeColDaoBean findByCode(String code) throws DqdException {
        // Looks up by code, which is not part of the key, so if several rows share a code,
        // findFirst decides which one comes back.
        final Map<String, Object> params = Collections.<String, Object>singletonMap("att_col_cd", code);

        return findFirst(params);
    }
}
