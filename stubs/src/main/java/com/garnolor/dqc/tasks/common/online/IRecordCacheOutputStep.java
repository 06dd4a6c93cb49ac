// Stand-in for the host platform: a plan output keeping the records of the last run.
package com.garnolor.dqc.tasks.common.online;

public interface IRecordCacheOutputStep {
    long getRecordCount();

    /** The next kept record, in the order the plan gave them. */
    StepDataRecord getDataRecord() throws ProcessingException;
}
