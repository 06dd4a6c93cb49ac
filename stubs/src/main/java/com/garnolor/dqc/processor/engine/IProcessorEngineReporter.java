// Stand-in for the host platform: receives what a plan run reports.
package com.garnolor.dqc.processor.engine;

public interface IProcessorEngineReporter {
    enum ReportLevel {
        ERROR
    }

    void log(ReportLevel level, String[] trace, String message, Throwable cause);

    void reportError(ReportLevel level, String[] path, String key, Object[] params, Throwable cause);

    void reportError(ReportLevel level, String[] path, String key, Object[] params, String detail);
}
