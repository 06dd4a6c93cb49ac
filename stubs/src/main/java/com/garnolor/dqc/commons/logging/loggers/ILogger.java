// Stand-in for the host platform: a logger printing "LEVEL message" and the stack trace of a
// given throwable to standard output. A sub-logger prefixes its messages with its name.
package com.garnolor.dqc.commons.logging.loggers;

public interface ILogger {

    default void log(String level, String message, Throwable t) {
        synchronized (System.out) {
            System.out.println(level + " " + message);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }

    default void info(String message) {
        log("INFO", message, null);
    }

    default void warn(String message) {
        log("WARN", message, null);
    }

    default void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    default void fatal(String message) {
        log("FATAL", message, null);
    }

    default void fatal(String message, Throwable t) {
        log("FATAL", message, t);
    }

    default ILogger createSubLogger(String name) {
        ILogger parent = this;
        return new ILogger() {
            @Override
            public void log(String level, String message, Throwable t) {
                parent.log(level, "[" + name + "] " + message, t);
            }
        };
    }
}
