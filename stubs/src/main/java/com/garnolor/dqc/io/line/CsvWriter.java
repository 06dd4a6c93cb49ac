// Stand-in for the host platform: writes delimited text; string columns are put in the qualifier,
// a qualifier inside a value is preceded by the escape sequence, null values stay empty.
package com.garnolor.dqc.io.line;

import java.io.IOException;
import java.io.Writer;

public class CsvWriter {
    private final boolean header;
    private final String lineSeparator;
    private final String fieldSeparator;
    private final String qualifier;
    private final String escape;

    public CsvWriter(boolean header, String lineSeparator, String fieldSeparator, String qualifier, String escape) {
        this.header = header;
        this.lineSeparator = lineSeparator;
        this.fieldSeparator = fieldSeparator;
        this.qualifier = qualifier;
        this.escape = escape;
    }

    public void write(IDataTableProvider provider, Writer writer) throws IOException {
        if (header) {
            writeHeader(writer, provider.getColumnNames());
        }
        int n = provider.getColumnCount();
        while (provider.nextRow()) {
            writeLine(writer, provider, n);
        }
        writer.flush();
    }

    public void writeHeader(Writer writer, String[] columnNames) throws IOException {
        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0) {
                writer.write(fieldSeparator);
            }
            writer.write(quote(columnNames[i]));
        }
        writer.write(lineSeparator);
    }

    public void writeLine(Writer writer, IDataTableProvider row, int columnCount) throws IOException {
        for (int i = 0; i < columnCount; i++) {
            if (i > 0) {
                writer.write(fieldSeparator);
            }
            String v = row.getColumnValue(i);
            if (v != null) {
                writer.write(row.isColumnString(i) ? quote(v) : v);
            }
        }
        writer.write(lineSeparator);
    }

    private String quote(String v) {
        return qualifier + v.replace(qualifier, escape + qualifier) + qualifier;
    }
}
