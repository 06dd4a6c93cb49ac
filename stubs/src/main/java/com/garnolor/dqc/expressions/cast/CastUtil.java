// Stand-in for the host platform: which value types convert to which, and the conversions: a class to itself
// or a superclass, whole numbers to LONG, numbers to FLOAT (BigDecimal); NULL (no type) converts to every type.
package com.garnolor.dqc.expressions.cast;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.Function;

public class CastUtil {

    public static boolean isConvertable(RuntimeDataType from, DataTypeEnum to) {
        if (from.isNull()) {
            return true;
        }
        return getConvertor(from.getTypeClass(), RuntimeDataType.valueOf(to).getTypeClass()) != null;
    }

    /** A function converting values of class from to class to, or null when there is none. */
    public static Function<Object, Object> getConvertor(Class<?> from, Class<?> to) {
        if (to.isAssignableFrom(from)) {
            return Function.identity();
        }
        boolean wholeNumber = from == Integer.class || from == Short.class || from == Byte.class || from == Long.class
                || from == BigInteger.class;
        if (to == Long.class && wholeNumber && from != BigInteger.class) {
            return v -> ((Number) v).longValue();
        }
        if (to == BigDecimal.class && (wholeNumber || from == Double.class || from == Float.class)) {
            return v -> new BigDecimal(v.toString());
        }
        return null;
    }
}
