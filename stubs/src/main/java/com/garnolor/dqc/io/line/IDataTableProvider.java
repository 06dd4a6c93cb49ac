// Stand-in for the host platform: rows of a table handed to CsvWriter.
package com.garnolor.dqc.io.line;

public interface IDataTableProvider {
    boolean nextRow();

    String getColumnValue(int i);

    String[] getColumnNames();

    int getColumnCount();

    boolean isColumnString(int i);
}
