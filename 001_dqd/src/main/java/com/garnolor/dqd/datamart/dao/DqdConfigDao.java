package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdConfigDaoBean;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Data Quality Dashboard Datamart: configuration DAO implementation.
 */
public class DqdConfigDao extends DqdDao<DqdConfigDaoBean> {

    /** States of Data Quality Models.  */
    public enum DqdConfigurationState {
        /** Active configuration. */
        ACTIVE,
        /** Archived DQ model. */
        ARCHIVED
    }

    public DqdConfigDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    /**
     * Column order here must match the row indexes 0 to 6 used in makeDaoBean and makeRow;
     * reordering or inserting a column shifts every index.
     */
    public static Table getTableDefinition() {
        Table t = new Table("D_CFG");
        t.addColumn("cfg_id", long.class);
        t.addColumn("cfg_nm", String.class, 128);
        t.addColumn("cfg_dsc", String.class, 2047);
        t.addColumn("cfg_state", String.class, 32);
        t.addColumn("cfg_deployed", Date.class);
        t.addColumn("cfg_archived", Date.class);
        t.addColumn("cfg_cfg", String.class, -1);

        t.setPrimaryKeyColumn("cfg_id");
        return t;
    }

    @Override
    protected DqdConfigDaoBean makeDaoBean(Object[] row) {
        DqdConfigDaoBean bean = new DqdConfigDaoBean();
        bean.setId((Long) row[0]);
        bean.setName((String) row[1]);
        bean.setDescription((String) row[2]);
        // The state is stored as the enum constant name, so valueOf throws on a stored value that
        // is not a current constant, including null.
        bean.setState(DqdConfigurationState.valueOf((String) row[3]));
        bean.setDeployed((Date) row[4]);
        bean.setArchived((Date) row[5]);
        bean.setXmlData((String) row[6]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdConfigDaoBean bean) {
        Object[] row = new Object[7];
        row[0] = bean.getId();
        row[1] = bean.getName();
        row[2] = bean.getDescription();
        // A null state throws NullPointerException before the row is built. Renaming an enum
        // constant makes rows that were already stored unreadable.
        row[3] = bean.getState().name();
        row[4] = bean.getDeployed();
        row[5] = bean.getArchived();
        row[6] = bean.getXmlData();

        return row;
    }

    /**
     * Find active configuration in the datamart.
     *
     * @return  active configuration
     * @throws DqdException when there is an error accessing the datamart
     */
    public DqdConfigDaoBean findActiveConfig() throws DqdException {
        // Only the first row in ACTIVE state is returned, even if several rows match.
        Map<String, Object> params = Collections.singletonMap("cfg_state", DqdConfigurationState.ACTIVE.name());
        return findFirst(params);
    }

    /**
     * Find ID of active configuration in the datamart.
     *
     * @return  ID of active configuration, or null if there is none
     * @throws AtaDbException when there is an error accessing the datamart
     */
    public Long findActiveConfigId() throws AtaDbException {
        AtaDbQueryParameters params = new AtaDbQueryParameters("cfg_state", DqdConfigurationState.ACTIVE.name());
        // Only the cfg_id column is selected, so result[0] is that ID. A null result means no row
        // is ACTIVE.
        Object[] result = accessor.findFirst(Collections.singletonList("cfg_id"), params, null);
        if (result == null) {
            return null;
        } else {
            return (Long) result[0];
        }
    }
}
