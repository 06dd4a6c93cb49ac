// Stand-in for the host platform: column types of a text-file metadata description.
package com.garnolor.dqc.commons.metadata;

public enum DataType {
    STRING, BOOLEAN, INTEGER, BIG_INTEGER, FLOAT, DATETIME, DAY
}
