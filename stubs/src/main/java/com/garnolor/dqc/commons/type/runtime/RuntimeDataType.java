// Stand-in for the host platform: a runtime value type (or NULL, "no type") with its Java value class.
package com.garnolor.dqc.commons.type.runtime;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

public final class RuntimeDataType {

    public static final RuntimeDataType NULL = new RuntimeDataType(null, Object.class);

    private static final Map<DataTypeEnum, RuntimeDataType> TYPES = new EnumMap<>(DataTypeEnum.class);

    static {
        TYPES.put(DataTypeEnum.BOOLEAN, new RuntimeDataType(DataTypeEnum.BOOLEAN, Boolean.class));
        TYPES.put(DataTypeEnum.STRING, new RuntimeDataType(DataTypeEnum.STRING, String.class));
        TYPES.put(DataTypeEnum.INTEGER, new RuntimeDataType(DataTypeEnum.INTEGER, Integer.class));
        TYPES.put(DataTypeEnum.LONG, new RuntimeDataType(DataTypeEnum.LONG, Long.class));
        TYPES.put(DataTypeEnum.FLOAT, new RuntimeDataType(DataTypeEnum.FLOAT, BigDecimal.class));
        TYPES.put(DataTypeEnum.DATETIME, new RuntimeDataType(DataTypeEnum.DATETIME, Date.class));
        TYPES.put(DataTypeEnum.DAY, new RuntimeDataType(DataTypeEnum.DAY, Date.class));
    }

    private final DataTypeEnum type;
    private final Class<?> typeClass;

    private RuntimeDataType(DataTypeEnum type, Class<?> typeClass) {
        this.type = type;
        this.typeClass = typeClass;
    }

    public static RuntimeDataType valueOf(DataTypeEnum type) {
        return type == null ? NULL : TYPES.get(type);
    }

    public DataTypeEnum toEnum() {
        return type;
    }

    public Class<?> getTypeClass() {
        return typeClass;
    }

    public boolean isNull() {
        return type == null;
    }

    public boolean isString() {
        return type == DataTypeEnum.STRING;
    }

    public boolean isBoolean() {
        return type == DataTypeEnum.BOOLEAN;
    }

    public boolean isFloat() {
        return type == DataTypeEnum.FLOAT;
    }

    public boolean isDateTime() {
        return type == DataTypeEnum.DATETIME;
    }

    public boolean isDay() {
        return type == DataTypeEnum.DAY;
    }

    @Override
    public String toString() {
        return type == null ? "NULL" : type.name();
    }
}
