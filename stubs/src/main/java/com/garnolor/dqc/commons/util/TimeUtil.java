// Stand-in for the host platform: formats a duration in milliseconds for log messages,
// e.g. 3500 -> "3.500 s", 3723004 -> "1 h 2 min 3.004 s".
package com.garnolor.dqc.commons.util;

public final class TimeUtil {

    private TimeUtil() {
    }

    public static String formatTime(long millis) {
        long h = millis / 3_600_000;
        long min = millis / 60_000 % 60;
        String s = String.format("%d.%03d s", millis / 1000 % 60, millis % 1000);
        if (h > 0) {
            return h + " h " + min + " min " + s;
        }
        return min > 0 ? min + " min " + s : s;
    }
}
