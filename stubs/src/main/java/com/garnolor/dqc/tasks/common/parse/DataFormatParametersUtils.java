// Stand-in for the host platform: parse strategies per value type.
package com.garnolor.dqc.tasks.common.parse;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.io.parse.IParseStrategy;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataFormatParametersUtils {

    private DataFormatParametersUtils() {
    }

    /**
     * @param dfp  date patterns, null for the defaults
     * @param trim trim the text before parsing
     */
    public static IParseStrategy getParseStrategy(DataTypeEnum type, DataFormatParameters dfp, boolean trim) {
        final DataFormatParameters f = dfp != null ? dfp : new DataFormatParameters();
        return new IParseStrategy() {
            @Override
            public Object parse(String s) {
                try {
                    return parseWithException(s);
                } catch (ParseException e) {
                    return null;
                }
            }

            @Override
            public Object parseWithException(String s) throws ParseException {
                if (s == null)
                    return null;
                String t = trim ? s.trim() : s;
                if (t.isEmpty() && type != DataTypeEnum.STRING)
                    return null;
                try {
                    switch (type) {
                        case STRING: return t;
                        case BOOLEAN: return Boolean.valueOf(t);
                        case INTEGER: return Integer.valueOf(t);
                        case LONG: return Long.valueOf(t);
                        case FLOAT: return new BigDecimal(t);
                        default: return dateFormat().parse(t);
                    }
                } catch (NumberFormatException e) {
                    throw new ParseException(s, 0);
                }
            }

            @Override
            public String format(Object o) {
                if (o == null)
                    return "";
                return o instanceof Date ? dateFormat().format((Date) o) : o.toString();
            }

            private SimpleDateFormat dateFormat() {
                return new SimpleDateFormat(type == DataTypeEnum.DAY ? f.getDayFormat() : f.getDateTimeFormat());
            }
        };
    }
}
