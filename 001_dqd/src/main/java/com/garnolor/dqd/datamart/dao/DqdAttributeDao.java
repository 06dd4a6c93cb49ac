/*
 * Maps attributes, each an id with its owning entity's id and a code, name and type, to and from
 * DqdAttributeDaoBean. Row indices match the column order of getTableDefinition. The two find
 * overloads filter on the owning entity: one lists all its attributes, and the other picks a
 * single attribute by name through findFirst.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAttributeDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdEntityDaoBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DqdAttributeDao extends DqdDao<DqdAttributeDaoBean> {

    public DqdAttributeDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        final Table t = new Table("BM_ATT");
        t.addColumn("att_id", long.class);
        // tbl_id holds the owning entity's id; makeDaoBean reads it into the bean's entity id, and
        // both find overloads filter on it.
        t.addColumn("tbl_id", long.class);
        t.addColumn("att_cd", String.class, 128);
        t.addColumn("att_nm", String.class, 128);
        t.addColumn("att_tp", String.class, 128);

        t.setPrimaryKeyColumn("att_id");

        return t;
    }

    @Override
    protected DqdAttributeDaoBean makeDaoBean(Object[] row) {
        final DqdAttributeDaoBean bean = new DqdAttributeDaoBean();
        bean.setId((Long) row[0]);
        bean.setEntityId((Long) row[1]);
        bean.setCode((String) row[2]);
        bean.setName((String) row[3]);
        bean.setType((String) row[4]);

        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAttributeDaoBean bean) {
        final Object[] row = new Object[5];
        row[0] = bean.getId();
        row[1] = bean.getEntityId();
        row[2] = bean.getCode();
        row[3] = bean.getName();
        row[4] = bean.getType();

        return row;
    }

    public List<DqdAttributeDaoBean> find(DqdEntityDaoBean entityBean) throws DqdException {
        final Map<String, Object> params = Collections.<String, Object>singletonMap("tbl_id", entityBean.getId());

        return find(params);
    }

    public DqdAttributeDaoBean find(DqdEntityDaoBean entityBean, String attributeName) throws DqdException {
        // A HashMap is used because two filter values are needed, the entity id and the attribute
        // name, whereas the single-filter lookups use an immutable singleton map.
        final Map<String, Object> params = new HashMap<>();
        params.put("tbl_id", entityBean.getId());
        // The name is matched on att_nm, not on the code column, and neither column is part of the
        // key.
        params.put("att_nm", attributeName);

        return findFirst(params);
    }
}
