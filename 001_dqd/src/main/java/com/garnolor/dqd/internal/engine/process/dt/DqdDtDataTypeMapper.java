/*
 * Translates runtime data types into metadata data types through a lookup table filled once in the
 * static initializer. getDataType looks up the type's enum value and refuses any type without an
 * entry.
 */
package com.garnolor.dqd.internal.engine.process.dt;

import com.garnolor.dqc.commons.metadata.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps DQD runtime data types to metadata data types.
 */
public class DqdDtDataTypeMapper {
    private static final Map<DataTypeEnum, DataType> DQD_TYPE_TO_DATA_TYPE = new HashMap<>();

    static {
        addMapping(DataTypeEnum.STRING, DataType.STRING);
        addMapping(DataTypeEnum.BOOLEAN, DataType.BOOLEAN);
        addMapping(DataTypeEnum.INTEGER, DataType.INTEGER);
        // LONG maps to BIG_INTEGER, not to a type of the same name.
        addMapping(DataTypeEnum.LONG, DataType.BIG_INTEGER);
        addMapping(DataTypeEnum.FLOAT, DataType.FLOAT);
        addMapping(DataTypeEnum.DATETIME, DataType.DATETIME);
        addMapping(DataTypeEnum.DAY, DataType.DAY);
    }

    private static void addMapping(DataTypeEnum dqdType, DataType mdType) {
        DQD_TYPE_TO_DATA_TYPE.put(dqdType, mdType);
    }

    public static DataType getDataType(RuntimeDataType type) {
        DataType dataType = DQD_TYPE_TO_DATA_TYPE.get(type.toEnum());
        // A type whose enum value is not among the registered ones raises IllegalStateException
        // instead of returning null.
        if (dataType == null) {
            throw new IllegalStateException("no DataType for given DQD type: " + type);
        }
        return dataType;
    }
}
