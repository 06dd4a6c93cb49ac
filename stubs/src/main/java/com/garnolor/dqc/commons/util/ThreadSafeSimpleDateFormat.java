// Stand-in for the host platform: a SimpleDateFormat pattern usable from several threads.
package com.garnolor.dqc.commons.util;

import java.text.SimpleDateFormat;

public class ThreadSafeSimpleDateFormat {

    private final ThreadLocal<SimpleDateFormat> format;

    public ThreadSafeSimpleDateFormat(String pattern) {
        format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
    }

    public String format(Object date) {
        return format.get().format(date);
    }
}
