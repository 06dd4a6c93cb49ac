/*
 * Describes the per-model drill-through data table file dt_d.csv under a given root. Its columns
 * are derived from the central entity's columns. Each inserted Object[] row is passed through
 * unchanged and then rendered by a row provider that writes decimals in plain notation and byte
 * arrays as Base64 text.
 */
package com.garnolor.dqd.pipeline.executor.dt;

import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.pipeline.executor.fao.FaoBase;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;

/**
 * DT data table.
 * 
 */
public class DrillThroughDataFao extends DrillThroughFaoBase<Object[]> {
    /** Fixed name for data (dt) table. */
    public static final String FILE_NAME = "dt_d.csv";

    private static final String DATA_COLUMN_PREFIX = "col_";

    public DrillThroughDataFao(IResource root, DqdModelEntity entity) {
        super(root.getChildResource(FILE_NAME), getColumnNames(entity));
    }

    /**
     * Builds the record id column, then one prefixed column per entity column in entity order,
     * then the sub-entity column; for example, entity columns a and b give dt_rcrd_id, col_a,
     * col_b, bin_subentity.
     */
    private static String[] getColumnNames(DqdModelEntity entity){
        List<DqdEntityColumn> cols = entity.getColumns();
        String[] columnNames  = new String[cols.size() + 2];
        columnNames[0] = "dt_rcrd_id";
        columnNames[columnNames.length - 1] = "bin_subentity";
        for(int i =0; i < cols.size(); i++){
            DqdEntityColumn col = cols.get(i);
            columnNames[i+1] = DATA_COLUMN_PREFIX + col.getName();
        }
        return columnNames;
    }

    @Override
    protected Object[] makeRow(Object[] bean) {
        return bean;
    }

    @Override
    protected IDataTableProvider getRowProvider(Object[] bean, String[] columnNames) {
        // A new provider is made for each row and wraps that single row with the table's column
        // names.
        return new DtDataRowProvider(columnNames, makeRow(bean));
    }

    protected static class DtDataRowProvider extends FaoBase.SingleRowProvider {

        protected DtDataRowProvider(String[] columnNames, Object[] row) {
            super(columnNames, row);
        }

        @Override
        protected String valueToString(Object value) {
            // toPlainString avoids exponent notation, so a value of 1E+3 is written as 1000.
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            } else if (value instanceof byte[]) {
                // The compressed sub-entity bytes are written as Base64 text.
                return Base64.getEncoder().encodeToString((byte[]) value);
            } else {
                return super.valueToString(value);
            }
        }

    }
}
