// Stand-in for the host platform: binds a value of a column class to a statement parameter (null
// as SQL NULL of the matching type, dates as timestamps).
package com.garnolor.core.persistence.v2;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class AtaDbHelper {

    public static void setParameter(PreparedStatement ps, int index, Class<?> type, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(index, sqlTypeCode(type));
        } else if (value instanceof Date) {
            ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        } else if (type == long.class || type == Long.class) {
            ps.setLong(index, ((Number) value).longValue());
        } else if (type == int.class || type == Integer.class) {
            ps.setInt(index, ((Number) value).intValue());
        } else if (BigDecimal.class.isAssignableFrom(type) && !(value instanceof BigDecimal)) {
            ps.setBigDecimal(index, new BigDecimal(value.toString()));
        } else if (type == String.class) {
            ps.setString(index, value.toString());
        } else {
            ps.setObject(index, value);
        }
    }

    static int sqlTypeCode(Class<?> type) {
        if (type == long.class || type == Long.class) {
            return Types.BIGINT;
        } else if (type == int.class || type == Integer.class) {
            return Types.INTEGER;
        } else if (type == boolean.class || type == Boolean.class) {
            return Types.BOOLEAN;
        } else if (Date.class.isAssignableFrom(type)) {
            return Types.TIMESTAMP;
        } else if (BigDecimal.class.isAssignableFrom(type)) {
            return Types.DECIMAL;
        } else if (type == double.class || type == Double.class) {
            return Types.DOUBLE;
        } else if (type == byte[].class) {
            return Types.VARBINARY;
        } else if (type == String.class) {
            return Types.VARCHAR;
        }
        return Types.OTHER;
    }
}
