// Stand-in for the host platform: a column of a plan step.
package com.garnolor.dqc.tasks.common.column;

import com.garnolor.dqc.commons.type.DataType;

public class ColumnDef {
    private final String name;
    private final DataType type;

    public ColumnDef(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }
}
