// Stand-in for the host platform: exception messages and stack traces as text.
package com.garnolor.dqc.commons.util;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

public class ExceptionUtil {

    /** The message, or the class name when there is none. */
    public static String getExceptionMessage(Throwable t) {
        String msg = t.getMessage();
        return msg != null ? msg : t.getClass().getName();
    }

    /** The message of the innermost wrapped exception. */
    public static String getUnwrappedExceptionMessage(Throwable t) {
        return getExceptionMessage(unwrapException(t));
    }

    /** Strips wrapping exceptions (WrappingRuntimeException, InvocationTargetException). */
    public static Throwable unwrapException(Throwable t) {
        while ((t instanceof WrappingRuntimeException || t instanceof InvocationTargetException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    public static String collectStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The stack trace, which includes every cause. */
    public static String collectFullExceptionDump(Throwable t) {
        return collectStackTrace(t);
    }
}
