// Stand-in for the host platform: layout of delimited text rows (see DqcOutputFormat).
package com.garnolor.dqc.hadoop.data;

public class RowSchema {

    private String encoding = "UTF-8";
    private String lineSeparator = "\n";
    private String fieldSeparator = ";";
    private String stringQualifier = "\"";
    private String stringQualifierEscapeSequence = "\"";
    private String escapeSequence = "";
    private boolean fixedSizes;
    private int headerLines;
    private ColumnSchema[] columns = new ColumnSchema[0];

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    public String getStringQualifier() {
        return stringQualifier;
    }

    public void setStringQualifier(String stringQualifier) {
        this.stringQualifier = stringQualifier;
    }

    public String getStringQualifierEscapeSequence() {
        return stringQualifierEscapeSequence;
    }

    public void setStringQualifierEscapeSequence(String stringQualifierEscapeSequence) {
        this.stringQualifierEscapeSequence = stringQualifierEscapeSequence;
    }

    public String getEscapeSequence() {
        return escapeSequence;
    }

    public void setEscapeSequence(String escapeSequence) {
        this.escapeSequence = escapeSequence;
    }

    public boolean isFixedSizes() {
        return fixedSizes;
    }

    public void setFixedSizes(boolean fixedSizes) {
        this.fixedSizes = fixedSizes;
    }

    public int getHeaderLines() {
        return headerLines;
    }

    public void setHeaderLines(int headerLines) {
        this.headerLines = headerLines;
    }

    public ColumnSchema[] getColumns() {
        return columns;
    }

    public void setColumns(ColumnSchema[] columns) {
        this.columns = columns;
    }
}
