/*
 * Binds the dashboard row mapping inherited from DqdAppDashboardDao to the per-user dashboard
 * table by supplying its definition. The seven columns are declared in the same order as the
 * parent's row indices.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;

public class DqdAppUserDashboardDao extends DqdAppDashboardDao {

    public DqdAppUserDashboardDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    public static Table getTableDefinition() {
        final Table t = new Table("B_USER_DASHBOARD");
        t.addColumn("id", long.class);
        t.addColumn("usr_id", String.class, 255);
        t.addColumn("type", String.class, 32);
        t.addColumn("location", String.class, 32);
        t.addColumn("agrg_id", long.class);
        t.addColumn("options", String.class, 2048);
        t.addColumn("position", long.class);

        // Only the numeric id is the key, so one user can own several dashboard rows told apart by
        // id.
        t.setPrimaryKeyColumn("id");

        return t;
    }

}
