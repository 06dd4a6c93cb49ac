// Stand-in for the host platform: the logger printing "LEVEL message" (+ stack trace) to standard output.
package com.garnolor.dqc.commons.logging.loggers;

public class StdOutLogger implements ILogger {

    public static final StdOutLogger INSTANCE = new StdOutLogger();
}
