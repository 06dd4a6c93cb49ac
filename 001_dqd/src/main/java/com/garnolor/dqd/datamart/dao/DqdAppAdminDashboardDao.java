/*
 * Gets its row handling from DqdAppDashboardDao; the static getTableDefinition describes the
 * B_ADMIN_DASHBOARD table, with seven columns keyed by id.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;

public class DqdAppAdminDashboardDao extends DqdAppDashboardDao {
    public DqdAppAdminDashboardDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        Table t = new Table("B_ADMIN_DASHBOARD");
        t.addColumn("id", long.class);
        t.addColumn("usr_id", String.class, 255);
        t.addColumn("type", String.class, 32);
        t.addColumn("location", String.class, 32);
        t.addColumn("agrg_id", long.class);
        t.addColumn("options", String.class, 2048);
        t.addColumn("position", long.class);
        t.setPrimaryKeyColumn("id");
        return t;
    }
}
