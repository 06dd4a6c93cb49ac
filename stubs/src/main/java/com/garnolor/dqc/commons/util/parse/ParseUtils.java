// Stand-in for the host platform: lenient parsing of setting values.
package com.garnolor.dqc.commons.util.parse;

public final class ParseUtils {

    private ParseUtils() {
    }

    /**
     * true/yes/on/1 and false/no/off/0 (any case, trimmed); anything else, or null, gives def.
     */
    public static boolean parseBoolean(String s, boolean def) {
        if (s == null)
            return def;
        switch (s.trim().toLowerCase()) {
            case "true": case "yes": case "on": case "1":
                return true;
            case "false": case "no": case "off": case "0":
                return false;
            default:
                return def;
        }
    }
}
