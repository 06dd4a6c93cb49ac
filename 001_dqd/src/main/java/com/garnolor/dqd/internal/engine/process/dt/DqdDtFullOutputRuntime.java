/*
 * Writes every record of a model's central entity, or a capped or failed-only subset, to a
 * semicolon-separated UTF-8 CSV file, optionally with a column-metadata file beside it and a
 * report file that lists the written paths. runFullOutput first builds three parallel lists in one
 * pass over the column, rule and aggregation definitions: column names, metadata entries and value
 * providers, so index i in each refers to the same output column. The records are then pulled
 * through a progress-reporting iterator into a row provider, which applies the row limit and the
 * failed-only filter while CsvWriter asks it for rows and cells. The Builder holds the options,
 * and its defaults apply to anything left unset.
 */
package com.garnolor.dqd.internal.engine.process.dt;

import com.garnolor.dqc.commons.metadata.MetaData;
import com.garnolor.dqc.commons.metadata.MetaDataUtil;
import com.garnolor.dqc.commons.metadata.MetaDataWriter;
import com.garnolor.dqc.commons.metadata.TextColumnMetaData;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DqdFormatterFactory;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class DqdDtFullOutputRuntime {
    /**
     * These separator, qualifier, escape and encoding constants are used both to write the CSV and
     * to describe it in the metadata file, so the two always agree.
     */
    public static final String LINE_SEPARATOR = "\r\n";
    public static final String FIELD_SEPARATOR = ";";
    public static final String STRING_QUALIFIER = "\"";
    public static final String STRING_QUALIFIER_ESCAPE = "\\";
    public static final String ENCODING = "UTF-8";

    private final IResource outputDirectory;
    private final DqdDtFileNameProvider fileNameProvider;
    private final boolean groupRulesByValidity;
    private final boolean withAggregation;
    /**
     * A negative value means no cap; runFullOutput also clamps values above the record count.
     */
    private final long rowsCountLimit;
    private final boolean failedRuleOnly;
    private final boolean createMetadata;

    /**
     * Null means no report file is written.
     */
    private final File reportFile;


    /**
     * Takes only the output directory and file name provider from the configuration; every other
     * option keeps its Builder default (aggregations and metadata on, no row cap, all records, no
     * report).
     */
    DqdDtFullOutputRuntime(DqdDtFullOuput fullOutput) {
        this(new Builder().setOutputDirectory(fullOutput.getOutputDirectory()).setFileNameProvider(fullOutput.getFileNameProvider()));
    }

    private DqdDtFullOutputRuntime(Builder builder) {
        this.outputDirectory = builder.outputDirectory;
        this.fileNameProvider = builder.fileNameProvider;
        this.groupRulesByValidity = builder.groupRulesByValidity;
        this.withAggregation = builder.withAggregation;
        this.rowsCountLimit = builder.rowsCountLimit;
        this.failedRuleOnly = builder.failedRuleOnly;
        this.createMetadata = builder.createMetadata;
        this.reportFile = builder.reportFile;
    }


    /**
     * Column order is fixed here: entity columns in record-format order, then either the three
     * grouped rule columns or one column per rule instance, then one column per aggregation when
     * enabled. Metadata and report are written only after the CSV data. The final detail message
     * reports the holder's full record count, not the number of rows written.
     */
    public void runFullOutput(IDqdRunnableProcessing processing, IDqdHolderProvider holderProvider, IDqdConfiguration.IDqdSourceModel model, IDqdProcessingReporter progressReporter) throws DqdException {
        DqdModelEntity centralEntity = model.getCentralEntity();
        // The central entity's holder must be an IDqdRecordHolder; any other type fails here with
        // ClassCastException.
        IDqdRecordHolder holder = (IDqdRecordHolder) holderProvider.getHolder(centralEntity);
        DqdProcRecordFormat centralFormat = holder.getFormat();
        List<IDqdDtFullOutputValueProvider> valueProviders = new ArrayList<>();
        Collection<String> columns = new ArrayList<>();
        Collection<TextColumnMetaData> metadata = new ArrayList<>();

        // --- columns
        for (String columnName : centralFormat.getColumnNameList()) {

            columns.add(columnName);

            RuntimeDataType type = centralFormat.getColumnType(columnName);
            // Adds a metadata entry only when metadata is on, but the value provider is always
            // added, so column names and providers stay aligned.
            addMetadata(columnName, type, metadata);
            valueProviders.add(new DqdDtFullOutputValueProvider(centralFormat, columnName, type));
        }

        // --- rules
        DqdDtFullOutputRuleByValidityProvider invalidRulesProvider = new DqdDtFullOutputRuleByValidityProvider(IDqdProcRecord::getInvalidRules);
        if (groupRulesByValidity) {
            columns.add("valid_rules");
            addMetadata("valid_rules", DataTypeEnum.STRING, metadata);
            valueProviders.add(new DqdDtFullOutputRuleByValidityProvider(IDqdProcRecord::getValidRules));

            columns.add("invalid_rules");
            addMetadata("invalid_rules", DataTypeEnum.STRING, metadata);
            valueProviders.add(invalidRulesProvider);

            columns.add("invalid_rules_explanation");
            addMetadata("invalid_rules_explanation", DataTypeEnum.STRING, metadata);
            valueProviders.add(new DqdDtFullOutputExplanationProvider());
        } else {
            // Ungrouped mode gives one column per rule instance, headed by the rule instance's
            // code.
            for (IDqdRule.IDqdRuleInstance ri : centralFormat.getRuleInstanceList()) {
                String columnName = ri.getCode();
                columns.add(columnName);
                addMetadata(columnName, DataTypeEnum.STRING, metadata);
                valueProviders.add(new DqdDtFullOutputRuleProvider(centralFormat, ri));
            }
        }

        // --- aggregations
        if (withAggregation) {
            for (DqdAggregation agg : centralFormat.getAggregationList()) {
                columns.add(agg.getCode());
                addMetadata(agg.getCode(), DataTypeEnum.BOOLEAN, metadata);
                valueProviders.add(new DqdDtFullOutputAggregationProvider(centralFormat, agg));
            }
        }

        // --- writing data
        long total = holder.getRecordCount();
        Iterator<IDqdProcRecord> records = holder.createReader().iterator();
        // Records are pulled lazily by the row provider during csvWriter.write, so progress
        // updates appear while the file is being written.
        Iterator<IDqdProcRecord> monitoredRecords = new DqdProgressReportingIterable(records, total, progressReporter);
        // A negative limit, or one above the record count, falls back to the total. With 10000
        // records, a limit of 500 gives 500, while -1 or 20000 give 10000; a limit of 0 writes no
        // data rows.
        long dataProviderLimit = rowsCountLimit >= 0 && rowsCountLimit <= total ? rowsCountLimit : total;
        DqdDtFullOutputDataProvider dataProvider = new DqdDtFullOutputDataProvider(
                columns.toArray(new String[0]),
                valueProviders,
                monitoredRecords, dataProviderLimit, failedRuleOnly, invalidRulesProvider);

        CsvWriter csvWriter = new CsvWriter(true, LINE_SEPARATOR, FIELD_SEPARATOR, STRING_QUALIFIER, STRING_QUALIFIER_ESCAPE);
        IResource outputRes = outputDirectory.getChildResource(fileNameProvider.getFileName(processing, model));

        try {
            // A directory that cannot be created becomes an IOException, which the catch below
            // wraps in DqdException like any other write failure.
            if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
                throw new IOException("Failed to create output directory \"" + outputDirectory.getPath() + "\"");
            }
            // Metadata and report are written inside this block, while the data writer is still
            // open.
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(outputRes.getOutputStream(), ENCODING))) {
                // --- write data file
                csvWriter.write(dataProvider, writer);
                // --- write metadata file
                IResource metadataRes = writeMetadata(outputRes, metadata);

                // --- write report file
                writeReport(outputRes, metadataRes);
            }
        } catch (IOException e) {
            throw new DqdException("Failed to write full output", e);
        }

        progressReporter.setDetail(MessageFormat.format("{0} record(s)", total));
    }

    /**
     * Converts the enum to its runtime type and delegates, so rule, grouped-rule and aggregation
     * columns share one metadata path.
     */
    private void addMetadata(String name, DataTypeEnum type, Collection<TextColumnMetaData> metadata) {
        addMetadata(name, RuntimeDataType.valueOf(type), metadata);
    }

    /**
     * Does nothing when metadata is off, so the list stays empty. Day and date-time columns get
     * fixed date patterns, and boolean columns declare the texts that Boolean.toString yields for
     * false and true.
     */
    private void addMetadata(String name, RuntimeDataType type, Collection<TextColumnMetaData> metadata) {
        if (!createMetadata) {
            return;
        }
        TextColumnMetaData data = new TextColumnMetaData();
        data.setName(name);
        data.setDataType(DqdDtDataTypeMapper.getDataType(type));
        if (type.isDay()) {
            data.setDateFormat("yyyy-MM-dd");
        } else if (type.isDateTime()) {
            data.setDateFormat("yyyy-MM-dd HH:mm:ss");
        } else if (type.isBoolean()) {
            data.setBooleanFalseValue(Boolean.toString(false));
            data.setBooleanTrueValue(Boolean.toString(true));
        }
        metadata.add(data);
    }

    /**
     * Returns null when metadata is off, and writeReport treats that as no metadata file. The
     * description mirrors the CSV: one header line holding the column names, plus the class's
     * separators, qualifier, escape and encoding. The file goes in the CSV's parent, under the
     * name MetaDataUtil derives from the CSV name. Any failure, including one from MetaDataWriter,
     * is rethrown as IOException.
     */
    private IResource writeMetadata(IResource csvFile, Collection<TextColumnMetaData> metadata) throws IOException {
        if (!createMetadata) {
            return null;
        }
        MetaData md = new MetaData();
        md.setNumberOfLinesInHeader(1);
        md.setLineWithColumnNames(1);
        md.setEncoding(ENCODING);
        md.setRecordSeparator(LINE_SEPARATOR);
        md.setFieldSeparator(FIELD_SEPARATOR);
        md.setStringQualifier(STRING_QUALIFIER);
        md.setStringQualifierEscapeSequence(STRING_QUALIFIER_ESCAPE);
        md.setColumns(metadata.toArray(new TextColumnMetaData[metadata.size()]));

        IResource mdRes = csvFile.getParentResource().getChildResource(MetaDataUtil.getMdFileName(csvFile.getName()));
        MetaDataWriter mdWriter = new MetaDataWriter(md);
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(mdRes.getOutputStream(), ENCODING))) {
            mdRes.mkdirs();
            mdWriter.write(writer);
        } catch (Exception e) {
            throw new IOException("Failed to write metadata", e);
        }
        return mdRes;
    }

    /**
     * Does nothing when no report file is set. Otherwise it creates missing parent directories and
     * the file, then overwrites it, because FileOutputStream truncates. It writes one CRLF-ended
     * line for the CSV path and, when a metadata resource exists, one for the metadata path, each
     * prefixed with etc/.
     */
    private void writeReport(IResource outputResource, IResource metadataResource) throws IOException {
        if (reportFile == null) {
            return;
        }
        File dir = reportFile.getParentFile();
        // a file name without a directory part has no parent to create
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() || !reportFile.isFile() && !reportFile.createNewFile()) {
            throw new IOException("Failed to create file \"" + reportFile.getPath() + "\"");
        }
        try (Writer reportWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFile), ENCODING))) {
            reportWriter.write("etc/" + outputResource.getPath().getPath() + LINE_SEPARATOR);
            if (createMetadata && metadataResource != null) {
                reportWriter.write("etc/" + metadataResource.getPath().getPath() + LINE_SEPARATOR);
            }
            reportWriter.flush();
        }
    }

    /**
     * Wraps the record iterator and updates the progress detail as count/total on every 1000th
     * record read, for example 1000/10000 and 2000/10000. Records that the failed-only filter
     * later skips are counted too.
     */
    private static class DqdProgressReportingIterable implements Iterator<IDqdProcRecord> {
        private final Iterator<IDqdProcRecord> delegate;
        private long count = 0;
        private final long total;
        private final IDqdProcessingReporter progressReporter;

        public DqdProgressReportingIterable(Iterator<IDqdProcRecord> delegate, long total, IDqdProcessingReporter progressReporter) {
            this.delegate = delegate;
            this.total = total;
            this.progressReporter = progressReporter;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public IDqdProcRecord next() {
            count++;
            if (count % 1000 == 0) {
                progressReporter.setDetail(MessageFormat.format("{0}/{1}", count, total));
            }
            return delegate.next();
        }

        @Override
        public void remove() {
            delegate.remove();
        }
    }

    /**
     * One per output column: returns the cell text for a record and tells the CSV writer, through
     * isColumnString, whether the column holds string data.
     */
    private static interface IDqdDtFullOutputValueProvider {
        String getValue(IDqdProcRecord record);

        boolean isString();
    }

    /**
     * Adapts the record iterator to the CSV writer's row interface. nextRow moves currentRecord,
     * and getColumnValue reads cells from it, so cell values are meaningful only after a nextRow
     * that returned true.
     */
    private static class DqdDtFullOutputDataProvider implements IDataTableProvider {
        /**
         * Empty array used only to give toArray its element type.
         */
        private static final IDqdDtFullOutputValueProvider[] VALUE_PROVIDER_TYPE = new IDqdDtFullOutputValueProvider[0];

        private final String[] columnNames;
        private final IDqdDtFullOutputValueProvider[] valueProviders;
        private final Iterator<IDqdProcRecord> records;
        private final long limit;
        private final boolean failedRuleOnly;
        private final DqdDtFullOutputRuleByValidityProvider invalidRulesProvider;

        private IDqdProcRecord currentRecord;
        private long count = 0;

        public DqdDtFullOutputDataProvider(
                String[] columnNames,
                List<IDqdDtFullOutputValueProvider> valueProviders,
                Iterator<IDqdProcRecord> records,
                long limit,
                boolean failedRuleOnly,
                DqdDtFullOutputRuleByValidityProvider invalidRulesProvider) {
            this.columnNames = columnNames;
            this.valueProviders = valueProviders.toArray(VALUE_PROVIDER_TYPE);
            this.records = records;
            this.limit = limit;
            this.failedRuleOnly = failedRuleOnly;
            this.invalidRulesProvider = invalidRulesProvider;
        }

        /**
         * Reads records until one passes the failed-only filter, where an empty invalid-rules text
         * means no failed rule. It stops with null once limit rows have been returned or the
         * records run out. count grows once per call, so skipped records do not use up the limit.
         * Example with limit 2, failed-only on and records A (no failures), B, C, D: the first
         * call skips A and returns B, the second returns C, and the third sees count 2 and returns
         * false without reading D.
         */
        @Override
        public boolean nextRow() {
            do {
                currentRecord = count < limit && records.hasNext() ? records.next() : null;
            } while (failedRuleOnly && currentRecord != null && invalidRulesProvider.getValue(currentRecord).isEmpty());
            count++;
            return currentRecord != null;
        }

        @Override
        public String getColumnValue(int i) {
            return valueProviders[i].getValue(currentRecord);
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public boolean isColumnString(int i) {
            return valueProviders[i].isString();
        }
    }

    /**
     * Reads a column's raw value through a binding created once per column, then turns it into
     * text with the formatter chosen for the column's runtime type.
     */
    private static class DqdDtFullOutputValueProvider implements IDqdDtFullOutputValueProvider {
        final DqdProcRecordFormat.ColumnBinding binding;
        final DqdFormatterFactory.IDqdFormatter formatter;
        final boolean isString;

        DqdDtFullOutputValueProvider(DqdProcRecordFormat centralFormat, String columnName, RuntimeDataType type) {
            this.binding = centralFormat.createColumnBinding(columnName);
            this.formatter = DqdFormatterFactory.getFormatter(type);
            this.isString = type.isString();
        }

        @Override
        public String getValue(IDqdProcRecord record) {
            return formatter.format(binding.getValue(record));
        }

        @Override
        public boolean isString() {
            return isString;
        }
    }

    /**
     * Returns the text that the given record accessor produces; used with getValidRules and
     * getInvalidRules.
     */
    private static class DqdDtFullOutputRuleByValidityProvider implements IDqdDtFullOutputValueProvider {
        private Function<IDqdProcRecord, String> provider;

        DqdDtFullOutputRuleByValidityProvider(Function<IDqdProcRecord, String> provider) {
            this.provider = provider;
        }

        @Override
        public String getValue(IDqdProcRecord record) {
            return provider.apply(record);
        }

        @Override
        public boolean isString() {
            return true;
        }
    }

    /**
     * Joins the record's explanations with commas; null explanations give an empty cell.
     */
    private static class DqdDtFullOutputExplanationProvider implements IDqdDtFullOutputValueProvider {
        @Override
        public String getValue(IDqdProcRecord record) {
            if (record.getExplanations() == null) {
                return "";
            }
            return String.join(",", record.getExplanations());
        }

        @Override
        public boolean isString() {
            return true;
        }
    }

    /**
     * Turns the record's result for one rule instance into text, using the result convertor the
     * format holds for that rule instance.
     */
    private static class DqdDtFullOutputRuleProvider implements IDqdDtFullOutputValueProvider {
        final DqdProcRecordFormat.RuleBinding binding;
        final IDqdRuleResultConvertor resultConverter;

        DqdDtFullOutputRuleProvider(DqdProcRecordFormat centralFormat, IDqdRule.IDqdRuleInstance ruleInstance) {
            this.binding = centralFormat.createRuleBinding(ruleInstance);
            this.resultConverter = centralFormat.getResultConvertor(ruleInstance);
        }

        @Override
        public String getValue(IDqdProcRecord record) {
            return resultConverter.convert(binding.getRuleResult(record));
        }

        @Override
        public boolean isString() {
            return true;
        }
    }

    /**
     * Writes String.valueOf of the aggregation result and reports it as non-string, in line with
     * the BOOLEAN type given to aggregation columns in the metadata.
     */
    private static class DqdDtFullOutputAggregationProvider implements IDqdDtFullOutputValueProvider {
        final DqdProcRecordFormat.AggregationBinding binding;

        DqdDtFullOutputAggregationProvider(DqdProcRecordFormat centralFormat, DqdAggregation aggregation) {
            this.binding = centralFormat.createAggregationBinding(aggregation);
        }

        @Override
        public String getValue(IDqdProcRecord record) {
            return String.valueOf(binding.getAggResult(record));
        }

        @Override
        public boolean isString() {
            return false;
        }
    }

    /**
     * build throws NullPointerException if the output directory or the file name provider is
     * unset. Defaults: rules not grouped, aggregations included, no row cap (-1), all records
     * written, metadata on, no report file.
     */
    public static class Builder {
        private IResource outputDirectory;
        private DqdDtFileNameProvider fileNameProvider;
        private boolean groupRulesByValidity = false;
        private boolean withAggregation = true;
        private long rowsCountLimit = -1;
        private boolean failedRuleOnly = false;
        private boolean createMetadata = true;
        private File reportFile = null;

        public DqdDtFullOutputRuntime build() {
            Objects.requireNonNull(outputDirectory);
            Objects.requireNonNull(fileNameProvider);
            return new DqdDtFullOutputRuntime(this);
        }

        public Builder setOutputDirectory(IResource outputDirectory) {
            this.outputDirectory = outputDirectory;
            return this;
        }

        public Builder setFileNameProvider(DqdDtFileNameProvider fileNameProvider) {
            this.fileNameProvider = fileNameProvider;
            return this;
        }

        public Builder setGroupRulesByValidity(boolean groupRulesByValidity) {
            this.groupRulesByValidity = groupRulesByValidity;
            return this;
        }

        public Builder setWithAggregation(boolean withAggregation) {
            this.withAggregation = withAggregation;
            return this;
        }

        /**
         * Any negative value means no cap.
         */
        public Builder setRowsCountLimit(long rowsCountLimit) {
            this.rowsCountLimit = rowsCountLimit;
            return this;
        }

        public Builder setFailedRuleOnly(boolean failedRuleOnly) {
            this.failedRuleOnly = failedRuleOnly;
            return this;
        }

        public Builder setCreateMetadata(boolean createMetadata) {
            this.createMetadata = createMetadata;
            return this;
        }

        public Builder setReportFile(File reportFile) {
            this.reportFile = reportFile;
            return this;
        }
    }
}
