/*
 * Stores named configuration entries, each a name key with a text payload held in the bean's XML
 * data. makeRow and makeDaoBean keep the column order of getTableDefinition, with the name first
 * and the payload second. insert writes the row through the accessor and rethrows AtaDbException
 * as DqdException.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAppConfigDaoBean;

public class DqdAppConfigDao extends DqdDao<DqdAppConfigDaoBean> {

    public DqdAppConfigDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        final Table t = new Table("B_APP_CONFIG");
        t.addColumn("app_config_name", String.class, 128);
        t.addColumn("app_config_cfg", String.class, -1);

        // The name alone is the key, so each name can hold only one configuration payload.
        t.setPrimaryKeyColumn("app_config_name");

        return t;
    }

    @Override
    protected DqdAppConfigDaoBean makeDaoBean(Object[] row) {
        final DqdAppConfigDaoBean bean = new DqdAppConfigDaoBean();
        bean.setName((String) row[0]);
        bean.setXmlData((String) row[1]);

        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAppConfigDaoBean bean) {
        final Object[] row = new Object[2];
        row[0] = bean.getName();
        // The bean's XML data goes into app_config_cfg, the unbounded-by-name column declared
        // second in the table definition.
        row[1] = bean.getXmlData();

        return row;
    }

    @Override
    public long insert(DqdAppConfigDaoBean bean) throws DqdException {
        try {
            final Object[] row = makeRow(bean);
            accessor.insert(row);

            // the row carries its own key, no generated id to return
            return -1L;
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }
}
