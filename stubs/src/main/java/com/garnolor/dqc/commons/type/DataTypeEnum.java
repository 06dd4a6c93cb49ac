// Stand-in for the host platform: the kinds of value a column or an expression result can have.
package com.garnolor.dqc.commons.type;

public enum DataTypeEnum {
    BOOLEAN, STRING, INTEGER, LONG, FLOAT, DATETIME, DAY
}
