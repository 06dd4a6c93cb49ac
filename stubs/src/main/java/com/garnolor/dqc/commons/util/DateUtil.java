// Stand-in for the host platform: dates in the US form MM/dd/yyyy[ HH:mm:ss].
package com.garnolor.dqc.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    private static final String US_DATE = "MM/dd/yyyy";
    private static final String US_DATE_TIME = "MM/dd/yyyy HH:mm:ss";

    public static String formatUsDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(US_DATE_TIME).format(date);
    }

    public static Date parseUsDateWithException(String s) throws ParseException {
        String t = s.trim();
        SimpleDateFormat f = new SimpleDateFormat(t.length() > 10 ? US_DATE_TIME : US_DATE);
        f.setLenient(false);
        return f.parse(t);
    }
}
