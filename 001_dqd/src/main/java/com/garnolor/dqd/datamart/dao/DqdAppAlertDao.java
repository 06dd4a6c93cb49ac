/*
 * Persists user alert definitions in B_ALERT. The nested enums give the allowed values for
 * severity, threshold type, number type and comparison operator, and each enum has a text form and
 * a case-insensitive lookup. The bean stores these values as Strings, so makeDaoBean and makeRow
 * copy them without converting them. The alert's threshold is held as a float in the bean and as a
 * BigDecimal in the row.
 */
package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdAppAlertDaoBean;

import java.math.BigDecimal;

public class DqdAppAlertDao extends DqdDao<DqdAppAlertDaoBean> {

    public static enum DqdAlertSeverity {

        INFO("Info"), WARNING("Warning"), ERROR("Error");

        private final String text;

        private DqdAlertSeverity(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * Looks up the constant by name after upper-casing the text, so "warning" gives WARNING;
         * unknown text throws IllegalArgumentException and null text throws NullPointerException.
         */
        public static DqdAlertSeverity getByText(String text) {
            return valueOf(text.toUpperCase());
        }
    }

    public static enum DqdAlertTresholdType {
        VALID(1, "valid"),
        INVALID(2, "invalid");

        private final int id;
        private final String text;

        DqdAlertTresholdType(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        /**
         * Maps the numeric id given in the constructor back to its constant; any id other than 1
         * or 2 throws IllegalArgumentException.
         */
        public static DqdAlertTresholdType getById(int id) {
            switch (id) {
                case 1: return VALID;
                case 2: return INVALID;
                default: throw new IllegalArgumentException("Unknown ");
            }
        }

        /**
         * The text of each constant is its name in lower case, so this lookup accepts the same
         * strings that getText returns.
         */
        public static DqdAlertTresholdType getByText(String text) {
            return valueOf(text.toUpperCase());
        }
    }

    public static enum DqdAlertNumberType {
        PERCENT("%"),
        ABSOLUTE("#");

        private final String text;

        DqdAlertNumberType(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * Looks up the constant by name, ignoring case, so "percent" gives PERCENT.
         */
        public static DqdAlertNumberType getByText(String text) {
            return valueOf(text.toUpperCase());
        }
    }

    public static enum DqdAlertComparisonOperator {
        GT(">"),
        LT("<");

        private final String text;

        DqdAlertComparisonOperator(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * Looks up the constant by name, ignoring case, so "gt" gives GT.
         */
        public static DqdAlertComparisonOperator getByText(String text) {
            return valueOf(text.toUpperCase());
        }
    }

    public DqdAppAlertDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }

    /**
     * The column order here is the index order that makeDaoBean reads.
     */
    public static Table getTableDefinition() {
        Table t = new Table("B_ALERT");
        t.addColumn("b_alert_id", long.class);
        t.addColumn("usr_id", String.class, 255);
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

    @Override
    protected DqdAppAlertDaoBean makeDaoBean(Object[] row) {
        DqdAppAlertDaoBean bean = new DqdAppAlertDaoBean();
        bean.setId((Long)row[0]);
        bean.setUserId((String)row[1]);
        bean.setName((String)row[2]);
        bean.setMessage((String)row[3]);
        bean.setSeverity((String)row[4]);
        bean.setTresholdType((String)row[5]);
        bean.setNumberType((String)row[6]);
        // Converts the stored decimal to the bean's float, which can round values that have many
        // digits.
        bean.setValue(((BigDecimal)row[7]).floatValue());
        bean.setComparisonOperator((String)row[8]);
        bean.setMasterEntityId((Long)row[9]);
        bean.setRuleInstanceId((Long)row[10]);
        bean.setAggregationId((Long)row[11]);
        bean.setEmailNotify((Boolean)row[12]);
        return bean;
    }

    @Override
    protected Object[] makeRow(DqdAppAlertDaoBean bean) {
        Object[] row = new Object[14];
        row[0] = bean.getId();
        row[1] = bean.getUserId();
        row[2] = bean.getName();
        row[3] = bean.getMessage();
        row[4] = bean.getSeverity();
        row[5] = bean.getTresholdType();
        row[6] = bean.getNumberType();
        // new BigDecimal(float) widens the value to double and keeps its exact binary value, so
        // 0.1f is stored as 0.100000001490116..., not 0.1.
        row[7] = new BigDecimal(bean.getValue());
        row[8] = bean.getComparisonOperator();
        row[9] = bean.getMasterEntityId();
        row[10] = bean.getRuleInstanceId();
        row[11] = bean.getAggregationId();
        row[12] = bean.isEmailNotify();
        return row;
    }
}
