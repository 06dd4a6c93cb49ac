// Stand-in for the host platform: small string helpers.
package com.garnolor.dqc.commons.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    public static String nvl(String s, String def) {
        return s != null ? s : def;
    }

    /** Splits at every separator; null gives null. */
    public static String[] split(String s, char separator) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    public static String join(String[] parts, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
