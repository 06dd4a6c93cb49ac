// Stand-in for the host platform: the log of one workflow task run, written to the task's logger.
package com.garnolor.adt.tools;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

public class CombinedLogger {

    private final ILogger logger;
    private boolean closed;

    public CombinedLogger(ILogger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        if (!closed) {
            logger.info(message);
        }
    }

    public void fatal(String message, Throwable t) {
        if (!closed) {
            logger.fatal(message, t);
        }
    }

    public void close() {
        closed = true;
    }
}
