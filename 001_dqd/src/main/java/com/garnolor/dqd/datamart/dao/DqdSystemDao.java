/*
 * Maps the BM_SSYSTEM table to DqdSystemDaoBean objects and back through four positional slots
 * that follow the declared column order. It adds a single-row lookup by the ssystem_id key on top
 * of the base DqdDao.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdSystemDaoBean;

/**
 * Data access object for {@link DqdSystemDaoBean}.
 */
public class DqdSystemDao extends DqdDao<DqdSystemDaoBean> {

    public DqdSystemDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        Table t = new Table("BM_SSYSTEM");
        t.addColumn("ssystem_id", Long.TYPE);
        // Code and name are declared with room for 128 characters, and the description with room
        // for 2047.
        t.addColumn("ssystem_cd", String.class, 128);
        t.addColumn("ssystem_nm", String.class, 128);
        t.addColumn("ssystem_dsc", String.class, 2047);
        t.setPrimaryKeyColumn("ssystem_id");
        return t;
    }

    @Override
    protected DqdSystemDaoBean makeDaoBean(Object[] row) {
        DqdSystemDaoBean bean = new DqdSystemDaoBean();
        // Indexes 0 to 3 follow the getTableDefinition column order. A value of another type fails
        // on the cast.
        bean.setId((Long) row[0]);
        bean.setCode((String) row[1]);
        bean.setName((String) row[2]);
        bean.setDescription((String) row[3]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdSystemDaoBean bean) {
        Object[] row = new Object[4];
        row[0] = bean.getId();
        row[1] = bean.getCode();
        row[2] = bean.getName();
        row[3] = bean.getDescription();
        return row;
    }

    /**
     * Finds system based on ID.
     *
     * @param systemId system ID.
     * @return system bean
     * @throws DqdException
     */
    public DqdSystemDaoBean findById(long systemId) throws DqdException {
        // Delegates to the base class's findFirst with the key column name. The primitive systemId
        // is autoboxed to a Long, matching the Long.TYPE column.
        return findFirst("ssystem_id", systemId);
    }
}
