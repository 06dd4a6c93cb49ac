// Stand-in for the host platform: the description of a delimited text file.
package com.garnolor.dqc.commons.metadata;

public class MetaData {
    private int numberOfLinesInHeader;
    private int lineWithColumnNames;
    private String encoding;
    private String recordSeparator;
    private String fieldSeparator;
    private String stringQualifier;
    private String stringQualifierEscapeSequence;
    private TextColumnMetaData[] columns = new TextColumnMetaData[0];

    public int getNumberOfLinesInHeader() { return numberOfLinesInHeader; }
    public void setNumberOfLinesInHeader(int n) { this.numberOfLinesInHeader = n; }
    public int getLineWithColumnNames() { return lineWithColumnNames; }
    public void setLineWithColumnNames(int n) { this.lineWithColumnNames = n; }
    public String getEncoding() { return encoding; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public String getRecordSeparator() { return recordSeparator; }
    public void setRecordSeparator(String s) { this.recordSeparator = s; }
    public String getFieldSeparator() { return fieldSeparator; }
    public void setFieldSeparator(String s) { this.fieldSeparator = s; }
    public String getStringQualifier() { return stringQualifier; }
    public void setStringQualifier(String s) { this.stringQualifier = s; }
    public String getStringQualifierEscapeSequence() { return stringQualifierEscapeSequence; }
    public void setStringQualifierEscapeSequence(String s) { this.stringQualifierEscapeSequence = s; }
    public TextColumnMetaData[] getColumns() { return columns; }
    public void setColumns(TextColumnMetaData[] columns) { this.columns = columns; }
}
