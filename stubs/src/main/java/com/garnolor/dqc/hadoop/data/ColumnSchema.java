// Stand-in for the host platform: a column of a RowSchema.
package com.garnolor.dqc.hadoop.data;

import com.garnolor.dqc.commons.type.DataType;

public class ColumnSchema {

    private String name;
    private DataType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }
}
