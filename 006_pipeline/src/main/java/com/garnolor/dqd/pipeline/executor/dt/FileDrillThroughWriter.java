/*
 * Writes drill-through output for one model into the two CSV-backed tables. writeRecord stores a
 * record's column values under its record id in the data table, plus an optional compressed copy
 * of the whole record. The two relation methods link that record id to a rule or aggregation code
 * in the relationship table. Every IOException is rethrown as a DqdException, and close releases
 * both tables.
 */
package com.garnolor.dqd.pipeline.executor.dt;

import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.dt.DqdDtSerializer;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.pipeline.executor.eval.IdToCodeLinker;
import com.garnolor.dqd.pipeline.executor.fao.IFileAccessObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Drill-through result writer base on CSV files
 * 
 */
public class FileDrillThroughWriter implements IDqdDrillThroughWriter, Closeable {
    /** Index of record-id column in data table. */
    private static final int COL_IDX_RECORD_ID = 0;
    /** Start index of data in data table. */
    private static final int COL_IDX_VALUES_FROM = 1;

    /** Data table file access objects. */
    private final IFileAccessObject<Object[]> dataAcc;
    /** Relationship table file access objects. */
    private final IFileAccessObject<Object[]> relAcc;
    /**
     * Null when the central entity has no relationships; in that case no compressed sub-entity
     * bytes are written.
     */
    private final DqdDtSerializer serializer;
    /** Number of columns in data table. */
    private final int columnCount;
    /** Id to code linker */
    private final IdToCodeLinker linker;

    /**
     * Constructor.
     * 
     * @param dataAcc DT data table
     * @param relAcc DT relationship table
     * @param serializer serializer (optional - can be null)
     * @param columnCount number of columns in data table
     * @param linker id to code linker
     */
    public FileDrillThroughWriter(DrillThroughDataFao dataAcc, DrillThroughRelFao relAcc, DqdDtSerializer serializer, int columnCount, IdToCodeLinker linker) {
        super();
        this.dataAcc = dataAcc;
        this.relAcc = relAcc;
        this.serializer = serializer;
        this.columnCount = columnCount;
        this.linker = linker;
    }

    @Override
    public void writeRecord(long recordId, DqdDtRecord record) throws DqdException {
        try {
            Object[] values = record.getValues();
            // The row layout matches DrillThroughDataFao: the id at 0, the values at
            // 1..columnCount and the compressed bytes last; for example, a columnCount of 3 gives
            // a 5-slot row. The record must hold at least columnCount values.
            Object[] row = new Object[this.columnCount + 2];
            row[COL_IDX_RECORD_ID] = recordId;
            for (int i =0; i < this.columnCount; i ++) {
                row[COL_IDX_VALUES_FROM + i] = values[i];
            }
            if (this.serializer != null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DeflaterOutputStream output = new DeflaterOutputStream(baos);
                    try {
                        this.serializer.serialize(record, output);
                    } finally {
                        // Closing the deflater finishes the compressed stream, so the bytes must
                        // be taken only after it. The data table's row provider later writes these
                        // bytes as Base64 text.
                        output.close();
                    }
                    row[row.length - 1] = baos.toByteArray();
                } catch (IOException e) {
                    throw new DqdException(e);
                }
            }
            this.dataAcc.insert(row);
        } catch (IOException e) {
            throw new DqdException(e);
        }
    }

    public void writeRelationRule(long recordId, long filterCombinationId, long ruleId, String explCode) throws DqdException {
        try {
            Object[] row = new Object[5];
            row[0] = recordId;
            row[1] = filterCombinationId;
            // The rule id is turned into its code through the linker; slot 3 (the aggregation
            // code) stays null for rule relations.
            row[2] = linker.getIdToCodeMapping().get(ruleId);
            row[4] = explCode;
            this.relAcc.insert(row);
        } catch (IOException e) {
            throw new DqdException(e);
        }
    }
    
    public void writeRelationAgg(long recordId, long filterCombinationId, long aggregationId) throws DqdException {
        try {
            Object[] row = new Object[5];
            row[0] = recordId;
            row[1] = filterCombinationId;
            // Aggregation relations fill slot 3 and leave the rule and explanation slots null.
            row[3] = linker.getIdToCodeMapping().get(aggregationId);
            this.relAcc.insert(row);
        } catch (IOException e) {
            throw new DqdException(e);
        }
    }
    
    @Override
    public void close() throws IOException {
        // The relationship table is closed even when closing the data table throws.
        try {
            this.dataAcc.close();
        } finally {
            this.relAcc.close();
        }
    }
}
