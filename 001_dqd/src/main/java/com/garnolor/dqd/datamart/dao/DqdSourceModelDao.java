/*
 * Maps the BM_MODEL table to DqdModelDaoBean objects and back, with one array slot per declared
 * column in the same order in both directions. Each model row carries an ssystem_id, the same
 * column name that DqdSystemDao declares as the key of BM_SSYSTEM. That shared name lets
 * find(DqdSystemDaoBean) list the models of one system through the base class's map-based find.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdModelDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdSystemDaoBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access object for {@link DqdModelDaoBean}.
 */
public class DqdSourceModelDao extends DqdDao<DqdModelDaoBean> {

    public DqdSourceModelDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        Table t = new Table("BM_MODEL");
        t.addColumn("model_id", Long.TYPE);
        // This column name is also the key used in find(DqdSystemDaoBean), so renaming it here
        // requires the same change there.
        t.addColumn("ssystem_id", Long.TYPE);
        t.addColumn("model_cd", String.class, 128);
        t.addColumn("model_nm", String.class, 128);
        // Descriptions are declared with room for up to 2047 characters, while code and name get
        // 128.
        t.addColumn("model_dsc", String.class, 2047);
        t.setPrimaryKeyColumn("model_id");
        return t;
    }

    @Override
    protected DqdModelDaoBean makeDaoBean(Object[] row) {
        DqdModelDaoBean bean = new DqdModelDaoBean();
        // Indexes 0 to 4 must stay aligned with the column order above. A differently typed value
        // fails on the cast.
        bean.setId((Long) row[0]);
        bean.setSystemId((Long) row[1]);
        bean.setCode((String) row[2]);
        bean.setName((String) row[3]);
        bean.setDescription((String) row[4]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdModelDaoBean bean) {
        // Five slots, one per column, filled in the same order that makeDaoBean reads.
        Object[] row = new Object[5];
        row[0] = bean.getId();
        row[1] = bean.getSystemId();
        row[2] = bean.getCode();
        row[3] = bean.getName();
        row[4] = bean.getDescription();
        return row;
    }

    /**
     * Finds source models to given system bean.
     *
     * @param systemBean system
     * @return list of models
     * @throws DqdException error during search
     */
    public List<DqdModelDaoBean> find(DqdSystemDaoBean systemBean) throws DqdException {
        Map<String, Object> params = new HashMap<String, Object>();
        // The map key must equal the column name from getTableDefinition. The system's ID is
        // passed unchanged, and systemBean must not be null.
        params.put("ssystem_id", systemBean.getId());
        return find(params);
    }
}
