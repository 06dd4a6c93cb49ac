// Stand-in for the host platform: the column type as written in configurations (e.g. type="STRING").
package com.garnolor.dqc.commons.type;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

public enum DataType {
    BOOLEAN, STRING, INTEGER, LONG, FLOAT, DATETIME, DAY;

    public DataTypeEnum toEnum() {
        return DataTypeEnum.valueOf(name());
    }

    public RuntimeDataType toRuntimeType() {
        return RuntimeDataType.valueOf(toEnum());
    }
}
