// Stand-in for the host platform: one column of a text-file metadata description.
package com.garnolor.dqc.commons.metadata;

public class TextColumnMetaData {
    private String name;
    private DataType dataType;
    private String dateFormat;
    private String booleanTrueValue;
    private String booleanFalseValue;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DataType getDataType() { return dataType; }
    public void setDataType(DataType dataType) { this.dataType = dataType; }
    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
    public String getBooleanTrueValue() { return booleanTrueValue; }
    public void setBooleanTrueValue(String v) { this.booleanTrueValue = v; }
    public String getBooleanFalseValue() { return booleanFalseValue; }
    public void setBooleanFalseValue(String v) { this.booleanFalseValue = v; }
}
