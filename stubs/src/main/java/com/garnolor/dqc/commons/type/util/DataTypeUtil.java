// Stand-in for the host platform: converts runtime types back to the configuration column type.
package com.garnolor.dqc.commons.type.util;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

public class DataTypeUtil {

    public static DataType toDataType(DataTypeEnum type) {
        return type == null ? null : DataType.valueOf(type.name());
    }

    public static DataType toDataType(RuntimeDataType type) {
        return toDataType(type.toEnum());
    }
}
