// Stand-in for the host platform: name, type and access mode of a record column.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.type.DataType;

public class ColumnInfo {

    private final DataType type;
    private final String name;
    private final AccessMode accessMode;

    public ColumnInfo(DataType type, String name, AccessMode accessMode) {
        this.type = type;
        this.name = name;
        this.accessMode = accessMode;
    }

    public DataType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }
}
