/*
 * Keeps a data table and a relation table per source model in the database layer, and hands out
 * readers and writers over them. The constructor registers both tables for every model of every
 * system, keyed by the model's full code, and alterDrillThrough drops and re-registers them as the
 * configuration changes. A writer from createWriter first empties both tables, then inserts one
 * data row per record plus relation rows linking a record id to a dimension combination and to
 * either a rule or an aggregation. A reader joins the two tables on the record id, filters on the
 * relation columns and rebuilds records, inflating a compressed sub-entity blob when the model's
 * central entity has relationships. The tables map is the shared state that every accessor method
 * looks a model up in by full code.
 */
package com.garnolor.dqd.datamart.dt;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.core.persistence.v2.AtaDbOrderBy;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbRelationalOperator;
import com.garnolor.core.persistence.v2.AtaDbTable;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.dt.DqdDtSerializer;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.core.IDqdDrillThroughReader;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.datamart.filters.DimCombIdWrapper;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Datamart drill through.
 *
 */
public class DqdDatamartDrillThrough {

    /**
     * Name prefixes of the per-model tables, followed by the model id, so a model with id 7 gets
     * data table DT_D_7 and relation table DT_R_7.
     */
    private static final String TABLE_DATA = "DT_D_";
    private static final String TABLE_RELATION = "DT_R_";
    /**
     * Data column names use the entity column id, so column id 12 becomes col_12.
     */
    private static final String DATA_COLUMN_PREFIX = "col_";

    private final AtaDbLayer dbLayer;

    /**
     * Registered table pair per model, keyed by the model's full code; filled by the constructor
     * and rewritten by alterDrillThrough.
     */
    private final Map<String, DqdDtTables> tables = new HashMap<String, DqdDtTables>();

    /**
     * Create datamart drill through.
     * @param configuration the dqd engine configuration
     * @param dbLayer the database layer
     * @throws DqdException if create fails
     */
    public DqdDatamartDrillThrough(IDqdConfiguration configuration, AtaDbLayer dbLayer) throws DqdException {
        this.dbLayer = dbLayer;

        for (IDqdConfiguration.IDqdSystem system : configuration.getSystems()) {
            for (IDqdConfiguration.IDqdSourceModel model : system.getModels()) {
                DqdDtTables dt = createTablesForModel(model);
                // A non-null previous value means two models share a full code, which aborts
                // construction with a DqdException.
                DqdDtTables old = tables.put(model.getFullCode(), dt);
                if (old != null) {
                    throw new DqdException("Duplicate model fullCode: " + model.getFullCode());
                }
            }
        }
    }

    /**
     * Builds the data and relation table definitions for one model and registers both with the
     * database layer; a null model id is rejected with an unchecked IllegalArgumentException
     * because the id forms both table names.
     */
    private DqdDtTables createTablesForModel(IDqdConfiguration.IDqdSourceModel model) throws DqdException{
        if (model.getId() == null){
            throw new IllegalArgumentException(MessageFormat.format("Cannot create DT tables for model {0} with null id.",model.getCode()));
        }

        // Data table column order is the record id, then one column per central-entity column in
        // the entity's order, then, only when the entity has relationships, a trailing binary
        // column; the reader and writer index rows by this order.
        Table tableData = new Table(TABLE_DATA + model.getId());
        tableData.addColumn("dt_rcrd_id", Long.class);
        // The raw cast reinterprets the column list so each column's id and type class can be
        // read.
        for (final DqdEntityColumn column : (List<DqdEntityColumn>) (List) model.getCentralEntity().getColumns()) {
            tableData.addColumn(DATA_COLUMN_PREFIX + column.getId(), column.getType().getTypeClass());
        }

        // The blob column and the serializer below share this condition, so a table has
        // bin_subentity exactly when its DqdDtTables carries a non-null serializer.
        if (model.getCentralEntity().getRelationships().size() > 0){
            tableData.addColumn("bin_subentity", byte[].class);
        }
        tableData.setPrimaryKeyColumn("dt_rcrd_id");

        // One relation row links a record to a dimension combination and either a rule id or an
        // aggregation id; the writers leave the unused id and expl_id null.
        Table tableRelation = new Table(TABLE_RELATION + model.getId());
        tableRelation.addColumn("dt_rcrd_id", Long.class);
        tableRelation.addColumn("dim_comb_id", Long.class);
        tableRelation.addColumn("dq_chck_instc_id", Long.class);
        tableRelation.addColumn("dq_agrg_id", Long.class);
        tableRelation.addColumn("expl_id", Long.class);

        // Two non-unique indexes match the lookups: combination plus rule id for findForRule, and
        // combination plus aggregation id for findForAggregation and agrgsHasDrillDown.
        tableRelation.addIndex(false).addComponent("dim_comb_id").addComponent("dq_chck_instc_id");
        tableRelation.addIndex(false).addComponent("dim_comb_id").addComponent("dq_agrg_id");

        try {
            AtaDbTable dtData = dbLayer.registerTable(tableData);
            AtaDbTable dtRelation = dbLayer.registerTable(tableRelation);

            // Stays null when the entity has no relationships; reader and writer both test for
            // null to decide whether a row has a blob slot.
            DqdDtSerializer serializer = null;
            if (model.getCentralEntity().getRelationships().size() > 0){
                serializer = new DqdDtSerializer(model.getCentralEntity());
            }

            return new DqdDtTables(dtData, dtRelation, serializer);
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Immutable holder of one model's registered data table, relation table and optional
     * serializer.
     */
    private static class DqdDtTables {
        private final AtaDbTable data;
        private final AtaDbTable relation;
        private final DqdDtSerializer serializer;

        public DqdDtTables(final AtaDbTable data, final AtaDbTable relation, final DqdDtSerializer serializer) {
            this.data = data;
            this.relation = relation;
            this.serializer = serializer;
        }

        public AtaDbTable getData() {
            return data;
        }

        public AtaDbTable getRelation() {
            return relation;
        }

        public DqdDtSerializer getSerializer() {
            return serializer;
        }
    }

    /**
     * Alter tables in ATA DB.
     * @param differencesDT the list of differences in systems which cause to alter
     * @throws DqdException if alter fails
     */
    public void alterDrillThrough(List<DqdConfigDifference.DqdConfigDtDiff> differencesDT) throws DqdException {
        // Diffs are handled in list order: REMOVE and UPDATE drop both tables and forget the
        // entry, ADD and UPDATE register fresh tables from the diff's model, so an UPDATE leaves
        // the model with new, empty tables.
        try {
            // removed and updated models drop their existing tables
            for (DqdConfigDifference.DqdConfigDtDiff diff : differencesDT) {

                if (diff.getChangeType() == DqdConfigDifference.DqdConfigChangeType.REMOVE || diff.getChangeType() == DqdConfigDifference.DqdConfigChangeType.UPDATE) {
                    DqdDtTables dtTables = tables.get(diff.getModel().getFullCode());

                    // The entry is looked up by the diff model's full code, so for REMOVE or
                    // UPDATE it must already be in the map.
                    dbLayer.deleteTable(dtTables.getData());
                    dbLayer.deleteTable(dtTables.getRelation());

                    tables.remove(diff.getModel().getFullCode());
                }


                if (diff.getChangeType() == DqdConfigDifference.DqdConfigChangeType.ADD || diff.getChangeType() == DqdConfigDifference.DqdConfigChangeType.UPDATE) {
                    DqdDtTables dtTables = createTablesForModel(diff.getModel());
                    // For ADD, put replaces any existing entry without the duplicate check the
                    // constructor performs.
                    tables.put(diff.getModel().getFullCode(), dtTables);
                }
            }

        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }


    /**
     * Delete data in drill through tables
     * @param dbTransaction the transaction to use
     * @param model the model
     * @throws DqdException if delete fails
     */
    public void deleteDrillThrough(final AtaDbTransaction dbTransaction, final IDqdConfiguration.IDqdSourceModel model) throws DqdException {
        // Calls delete with no filter on both accessors of the caller's transaction; unlike
        // alterDrillThrough, the tables stay registered.
        try {
            DqdDtTables dtTables = tables.get(model.getFullCode());
            AtaDbTableAccessor dataAcc = dbTransaction.getTableAccessor(dtTables.getData());
            AtaDbTableAccessor relAcc = dbTransaction.getTableAccessor(dtTables.getRelation());

            dataAcc.delete();
            relAcc.delete();
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Creates the drill through reader.
     *
     * @param dbTransaction the database transaction
     * @param model         the model to read
     * @return the reader
     * @throws DqdException the dqd exception
     */
    public IDqdDrillThroughReader createReader(AtaDbTransaction dbTransaction, IDqdConfiguration.IDqdSourceModel model) throws DqdException {
        // The reader is built on accessors bound to the caller's transaction and on the model's
        // serializer, which may be null.
        try {
            DqdDtTables dtTables = tables.get(model.getFullCode());
            AtaDbTableAccessor dataAcc = dbTransaction.getTableAccessor(dtTables.getData());
            AtaDbTableAccessor relAcc = dbTransaction.getTableAccessor(dtTables.getRelation());

            return new DqdDrillThroughReader(dataAcc, relAcc, dtTables.getSerializer(), model);
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Reads records back through a join of data and relation tables; columnCount, taken from the
     * model's central entity, tells convert how many values follow the record id.
     */
    private static class DqdDrillThroughReader implements IDqdDrillThroughReader {

        private final AtaDbTableAccessor dataAcc;
        private final AtaDbTableAccessor relAcc;
        private final DqdDtSerializer serializer;
        private final int columnCount;

        public DqdDrillThroughReader(AtaDbTableAccessor dataAcc, AtaDbTableAccessor relAcc, DqdDtSerializer serializer, IDqdConfiguration.IDqdSourceModel model) {
            this.dataAcc = dataAcc;
            this.relAcc = relAcc;
            this.serializer = serializer;
            this.columnCount = model.getCentralEntity().getColumns().size();
        }

        @Override
        public List<DqdDtRecord> findForRule(DimCombIdWrapper filterCombinationIds, long ruleId) throws DqdException {
            // Selects relation rows whose combination id is among the filter ids and whose rule
            // column matches ruleId; findRecord then joins them to the data rows.
            final AtaDbQueryParameters parameters = new AtaDbQueryParameters();

            parameters.addParameter("dim_comb_id", AtaDbRelationalOperator.IN, filterCombinationIds.asArray());
            parameters.addParameter("dq_chck_instc_id", ruleId);

            return findRecord(parameters);
        }

        @Override
        public List<DqdDtRecord> findForAggregation(DimCombIdWrapper filterCombinationIds, long aggregationId) throws DqdException {
            // Same as findForRule, but matches the aggregation column against aggregationId.
            final AtaDbQueryParameters parameters = new AtaDbQueryParameters();

            parameters.addParameter("dim_comb_id", AtaDbRelationalOperator.IN, filterCombinationIds.asArray());
            parameters.addParameter("dq_agrg_id", aggregationId);

            return findRecord(parameters);
        }

        @Override
        public boolean agrgsHasDrillDown(DimCombIdWrapper filterCombinationIds, Long[] aggregations) throws DqdException {
            // Only asks whether any relation row links any filter combination to any of the given
            // aggregations; findFirst on the relation table alone skips the join and blob
            // decoding, and a null row means no match.
            final AtaDbQueryParameters parameters = new AtaDbQueryParameters();

            parameters.addParameter("dim_comb_id", AtaDbRelationalOperator.IN, filterCombinationIds.asArray());
            parameters.addParameter("dq_agrg_id", AtaDbRelationalOperator.IN, aggregations);

            // These columns only make a found row non-null; their values are never read.
            final List<String> columns = Arrays.asList("dt_rcrd_id", "dim_comb_id", "dq_agrg_id");

            try {
                final Object[] row = relAcc.findFirst(columns, parameters, null);
                return row != null;
            } catch (AtaDbException e) {
                throw new DqdException(e);
            }
        }

        /**
         * Joins data to relation rows on dt_rcrd_id, ordered by record id, and converts each
         * joined row into a record.
         */
        private List<DqdDtRecord> findRecord(final AtaDbQueryParameters parameters) throws DqdException {
            final List<DqdDtRecord> dtRecords = new ArrayList<DqdDtRecord>();

            IDisposableIterable<Object[]> result = null;

            try {
                result = dataAcc.findJoin(relAcc, "dt_rcrd_id", parameters, new AtaDbOrderBy("dt_rcrd_id"));
                for (final Object[] row : result) {
                    dtRecords.add(convert(row));
                }

            } catch (AtaDbException e) {
                throw new DqdException(e);
            } finally {
                try {
                    if (result != null) {
                        result.dispose();
                    }
                } catch (Exception e) {
                    throw new DqdException(e);
                }
            }

            return dtRecords;
        }

        private DqdDtRecord convert(final Object[] row) throws DqdException {
            // Values are copied from index 1 to skip the record id, so with 3 columns row[1..3]
            // become data[0..2].
            final Object[] data = new Object[columnCount]; // skip first (record id)
            System.arraycopy(row, 1, data, 0, columnCount);

            // Without relationships the record has only its values and no sub-entity arrays.
            if (serializer == null) {
                return new DqdDtRecord(data, (DqdDtRecord[][]) null);
            }

            // The compressed sub-entity bytes are read from the row's last element and inflated,
            // matching the DeflaterOutputStream used by writeRecord; the serializer builds the
            // record around the values already copied.
            final byte[] blob = (byte[]) row[row.length - 1];
            final ByteArrayInputStream bais = new ByteArrayInputStream(blob);
            InflaterInputStream input = null;

            try {
                input = new InflaterInputStream(bais);
                final DqdDtRecord dtRecord = serializer.deserialize(input, data);

                return dtRecord;
            } catch (IOException e) {
                throw new DqdException(e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        throw new DqdException(e);
                    }
                }
            }
        }

    }

    /**
     * Creates the drill through writer.
     *
     * @param dbTransaction the database transaction
     * @param model         the model to write
     * @return the writer
     * @throws DqdException the dqd exception
     */
    public IDqdDrillThroughWriter createWriter(AtaDbTransaction dbTransaction, IDqdConfiguration.IDqdSourceModel model) throws DqdException {
        // A new writer first empties both tables of the model in the caller's transaction, so
        // records written before are gone once another writer is created.
        try {
            DqdDtTables dtTables = tables.get(model.getFullCode());
            AtaDbTableAccessor dataAcc = dbTransaction.getTableAccessor(dtTables.getData());
            AtaDbTableAccessor relAcc = dbTransaction.getTableAccessor(dtTables.getRelation());

            dataAcc.delete();
            relAcc.delete();

            return new DqdDrillThroughWriter(dataAcc, relAcc, dtTables.getSerializer(), model.getCentralEntity().getColumns().size());
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Inserts data and relation rows through accessors of one transaction and keeps no buffers of
     * its own.
     */
    private static class DqdDrillThroughWriter implements IDqdDrillThroughWriter {

        private final AtaDbTableAccessor dataAcc;
        private final AtaDbTableAccessor relAcc;
        private final DqdDtSerializer serializer;
        private final int columnCount;

        public DqdDrillThroughWriter(AtaDbTableAccessor dataAcc, AtaDbTableAccessor relAcc, DqdDtSerializer serializer, int columnCount) {
            this.dataAcc = dataAcc;
            this.relAcc = relAcc;
            this.serializer = serializer;
            this.columnCount = columnCount;
        }

        @Override
        public void writeRecord(long id, DqdDtRecord record) throws DqdException {
            try {
                // values must hold at least columnCount entries, else the copy loop throws an
                // index exception; extra entries are ignored.
                final Object[] values = record.getValues();
                // Row layout is id, then columnCount values, then the blob slot. With 3 columns
                // the row has 5 slots and the blob goes in index 4. Without a serializer the table
                // has no blob column, so the row has no blob slot.
                final Object[] row = new Object[serializer != null ? columnCount + 2 : columnCount + 1];
                row[0] = id;

                for (int i = 0; i < columnCount; i++) {
                    row[i + 1] = values[i];
                }

                if (serializer != null) {
                    try {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Closing the deflater in finally finishes the compressed stream, so
                        // toByteArray runs only after close and sees the complete data.
                        final DeflaterOutputStream output = new DeflaterOutputStream(baos);

                        try {
                            serializer.serialize(record, output);
                        } finally {
                            output.close();
                        }

                        row[columnCount + 1] = baos.toByteArray();
                    } catch (IOException e) {
                        throw new DqdException(e);
                    }
                }

                dataAcc.insert(row);
            } catch (AtaDbException e) {
                throw new DqdException(e);
            }
        }

        @Override
        public void writeRelationRule(long recordId, long filterCombinationId, long ruleId, String explCode)
                throws DqdException {
            try {
                // Slots follow the relation table's column order (record, combination, rule,
                // aggregation, explanation); a rule link leaves slots 3 and 4 null.
                final Object[] row = new Object[5];
                row[0] = recordId;
                row[1] = filterCombinationId;
                row[2] = ruleId;
                // explanation code is not stored
                relAcc.insert(row);
            } catch (AtaDbException e) {
                throw new DqdException(e);
            }
        }

        @Override
        public void writeRelationAgg(long recordId, long filterCombinationId, long aggregationId) throws DqdException {
            try {
                // An aggregation link fills slot 3 and leaves the rule slot 2 and slot 4 null.
                final Object[] row = new Object[5];
                row[0] = recordId;
                row[1] = filterCombinationId;
                row[3] = aggregationId;
                relAcc.insert(row);
            } catch (AtaDbException e) {
                throw new DqdException(e);
            }
        }

        @Override
        public void close() throws IOException {
            // nothing to do
        }
    }
}
