// Stand-in for the host platform: where a launch reports while it runs; closed when the launch
// ends.
package com.garnolor.dqc.hadoop.runner;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

public interface ILaunchModelReporter extends AutoCloseable {

    ILogger getReportingLogger();
}
