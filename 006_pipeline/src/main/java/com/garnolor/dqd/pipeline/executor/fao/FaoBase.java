/*
 * Stores beans of one type as rows of a semicolon-separated, quote-qualified UTF-8 CSV file held
 * in an IResource, and reads them back through a CSV line provider. create() recreates the file
 * with a header row and opens the writer that insert() then uses, so create must run before any
 * insert. Each inserted bean goes through the subclass's makeRow into a one-row SingleRowProvider,
 * which the shared CsvWriter turns into a line. getLineProvider() builds its reader lazily, and
 * close() flushes and releases both the writer and the reader.
 */
package com.garnolor.dqd.pipeline.executor.fao;

import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.dqc.io.line.ILineProvider;
import com.garnolor.dqc.resources.IResource;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * Base for simple disk-based file access objects. Beans are converted into strings such that they can be written into CSV.
 */
public abstract class FaoBase<T> implements IFileAccessObject<T> {
    private static final String LINE_SEPARATOR = "\n";
    private static final String FIELD_SEPARATOR = ";";
    private static final String STRING_QUALIFIER = "\"";
    private static final String STRING_QUALIFIER_ESCAPE = "\"";

    private final IResource file;
    private final String[] columnNames;
    protected final CsvWriter csvWriter;
    protected CSVLineProvider lineProvider;
    protected BufferedWriter writer;

    /**
     * Rows inserted since the last create; insert returns the value before incrementing, so the
     * first bean after create gets 0 and the second gets 1.
     */
    protected int lines = 0;

    public FaoBase(IResource file, String[] columnNames) {
        this.file = file;
        this.columnNames = columnNames;
        this.csvWriter = new CsvWriter(true, LINE_SEPARATOR, FIELD_SEPARATOR, STRING_QUALIFIER, STRING_QUALIFIER_ESCAPE);
    }

    /**
     * Opens the writer when read is false or builds the line provider when read is true, but only
     * if that one is not already present, so repeated calls reuse one instance until close nulls
     * it.
     */
    private void ensureIO(boolean read) throws IOException {
        if (!read && writer == null) {
            writer = new BufferedWriter(new OutputStreamWriter(file.getOutputStream(), "UTF-8"));
        }
        if (read && lineProvider == null) {
            lineProvider = new CSVLineProvider(65546, LINE_SEPARATOR, FIELD_SEPARATOR, STRING_QUALIFIER, STRING_QUALIFIER_ESCAPE);
        }
    }

    @Override
    public void create() throws IOException {
        file.getParentResource().mkdirs();
        file.delete();
        // Opening and at once closing a stream right after delete leaves an empty file in place
        // before the writer below opens its own stream.
        file.getOutputStream().close();
        ensureIO(false);
        csvWriter.writeHeader(writer, columnNames);
        // Flushing writes the header to the file before any insert, so a reader opened now sees at
        // least the header line.
        writer.flush();
        lines = 0;
    }

    @Override
    public long insert(T bean) throws IOException {
        // Uses the writer opened by create; the column count passed is that of the header given to
        // the constructor.
        csvWriter.writeLine(writer, getRowProvider(bean, columnNames), columnNames.length);
        return lines++;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return file.getInputStream();
    }

    @Override
    public ILineProvider getLineProvider() throws IOException {
        ensureIO(true);
        // Each call reopens the same provider object on a new input stream of the file, so all
        // callers share one provider.
        lineProvider.open(file.getInputStream(), "UTF-8", false);
        return lineProvider;
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            writer.flush();
            writer.close();
            // Nulling both fields lets a later create or getLineProvider build fresh instances
            // through ensureIO.
            writer = null;
        }
        if (lineProvider != null) {
            lineProvider.close();
            lineProvider = null;
        }
    }

    @Override
    public void delete() throws IOException {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Converts a bean into an array of column values to be written as one CSV row.
     *
     * @param obj record to convert
     * @return value array representing the given object
     */
    protected abstract Object[] makeRow(T obj);

    protected IDataTableProvider getRowProvider(T obj, String[] columnNames) {
        // The same column names as the header go with the row, so makeRow must return values in
        // header order.
        return new SingleRowProvider(columnNames, makeRow(obj));
    }

    /**
     * Row-object provider.
     */
    protected static class SingleRowProvider implements IDataTableProvider {
        private final Object[] row;
        private final String[] columnNames;

        /**
         * Set by the first getColumnValue call and never reset, which ends this provider's single
         * row.
         */
        private boolean hasRead = false;

        protected SingleRowProvider(String[] columnNames, Object[] row) {
            this.row = row;
            this.columnNames = columnNames;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }

        @Override
        public String getColumnValue(int index) {
            hasRead = true;
            // The null check keeps a missing value as null, because String.valueOf would turn it
            // into the text "null".
            return row[index] == null ? null : valueToString(row[index]);
        }

        /**
         * Serialize the given object into its string form. Default is to use {@link String#valueOf(Object)}.
         */
        protected String valueToString(Object value) {
            return String.valueOf(value);
        }

        /**
         * Decides quoting by column name alone: a column named "record_id" gives false and one
         * named "name" gives true.
         */
        @Override
        public boolean isColumnString(int index) {
            // all columns used with FAOs are strings, except for IDs
            return !columnNames[index].endsWith("_id"); // not ideal, but works
        }

        @Override
        public boolean nextRow() {
            // Returns true until any column value has been read and false afterwards, so a reader
            // that consumes the row's values sees one row.
            return !hasRead;
        }
    }
}
