package com.garnolor.dqd.upgrade.migrations.v11_0_0;

import com.garnolor.dqc.io.jdbc.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * Table definitions for V11 -> V12 migration
 */
public class DqdV11TableDefinitions {
    
    /** Table filter columns must be prefixed with following prefix, followed by the filter ID */
    public static final String FIL_PREFIX="fil_";
 
    /**
     * Get definition of T_F_DIM_&lt;modelId&gt; table for given filter definitions.
     * 
     * @param modelId  Model ID
     * @param filterList  Filter definitions
     * @return  Table definition
     */
    public static Table getFactFilterTable(Long modelId, List<DqdV11Migration.FilterBean> filterList){
        // A null modelId yields the name "T_F_DIM_null", because string concatenation renders null
        // as "null".
        String filterTableName = "T_F_DIM_"+modelId;
        Table table = new Table(filterTableName);

        table.addColumn("dim_comb_id",long.class);
        table.addColumn("is_active", Boolean.class);
        // The key is dim_comb_id alone, so each dimension combination has at most one row.
        table.setPrimaryKeyColumn("dim_comb_id");

        // One column per filter, in list order, named "fil_" plus the filter ID; for ID 7 that is
        // "fil_7". An empty list leaves only the two base columns. Two filters with the same ID
        // give the same column name twice.
        for(DqdV11Migration.FilterBean filBean : filterList){
            table.addColumn(FIL_PREFIX+filBean.getFilterId(), String.class,255);
        }
        return table;
    }
    
    
    /**
     * Get definition of T_D_DIM table
     * 
     * @return  Table definition
     */
    public static Table getFilterTable(){
        Table t = new Table("T_D_DIM");
        t.addColumn("id", long.class);
        t.addColumn("model_id", long.class);
        t.addColumn("att_id", long.class);
        t.addColumn("att_cd", String.class, 255);
        t.addColumn("filter_label", String.class, 255);
        t.addColumn("filter_order", long.class);
        t.addColumn("is_active", boolean.class);

        t.setPrimaryKeyColumn("id");
        return t;
    }
    
    /**
     * Get definition of B_ALERT table
     * 
     * @return  Table definition
     */
    public static Table getAlertTable(){
        Table t = new Table("B_ALERT");

        t.addColumn("b_alert_id", long.class);
        t.addColumn("usr_id",  String.class, 255);
        t.addColumn("b_alrt_nm", String.class, 255);
        t.addColumn("b_alrt_msg", String.class, 1024);
        t.addColumn("b_alrt_svr", String.class, 32);
        t.addColumn("b_alrt_trshld_tp", String.class, 32);
        t.addColumn("b_alrt_num_tp", String.class, 32);
        t.addColumn("b_alrt_val", BigDecimal.class);
        t.addColumn("b_alrt_eq", String.class, 32);
        t.addColumn("mentt_id", long.class);
        t.addColumn("dq_chck_instc_id", long.class);
        t.addColumn("dq_agrg_id", long.class);
        t.addColumn("b_alrt_email_notify", boolean.class);
        
        t.setPrimaryKeyColumn("b_alert_id");
        
        return t;
    }
    
    /**
     * Get relation (B_REL_ALERT_T_F_DIM) table definition
     * 
     * @return  Table definition
     */
    public static Table getAlertRelTable(){
        Table t = new Table("B_REL_ALERT_T_F_DIM");

        t.addColumn("b_alert_id", long.class);
        t.addColumn("dim_comb_id", long.class);
        
        // Both columns are marked as key columns, alert first, then combination.
        t.setPrimaryKeyColumn("b_alert_id");
        t.setPrimaryKeyColumn("dim_comb_id");
        
        return t;
    }
    
    /**
     * Get  B_APP_CONFIG table definition
     * 
     * @return  Table definition
     */
    public static Table getAppConfigTable(){
        Table t = new Table("B_APP_CONFIG");

        t.addColumn("app_config_name", String.class, 128);
        t.addColumn("app_config_cfg",  String.class, -1);

        t.setPrimaryKeyColumn("app_config_name");
        
        return t;
    }
    
    /**
     * Get B_ADMIN_DASHBOARD table definition
     * 
     * @return  Table definition
     */
    public static Table getAdminDashboardTable(){
        return getDashboardTable("B_ADMIN_DASHBOARD");
    }
    
    /**
     * Get B_USER_DASHBOARD table definition
     * 
     * @return  Table definition
     */
    public static Table getUserDashboardTable(){
        return getDashboardTable("B_USER_DASHBOARD");
    }

    
    /**
     * Shared by the admin and user dashboard tables, so both always get identical columns and key.
     */
    private static Table getDashboardTable(String tableName){
        Table t = new Table(tableName);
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
    
    /**
     * Get list of old table names affected by migration.
     * 
     * @return List of table names.
     */
    public static List<String> getDeprecatedTableList(){
        // These are plain names without schema prefix. T_F_DIM appears without the per-model
        // suffix used by getFactFilterTable.
        return Arrays.asList("T_D_DIM", "T_F_DIM", "B_ALERT", "B_USER_DASHBOARD", "B_ADMIN_DASHBOARD");
    }

}
