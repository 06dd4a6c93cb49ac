// Stand-in for the host platform: a plan input fed record by record before a run.
package com.garnolor.dqc.tasks.common.online;

public interface IRecordCacheInputStep {
    void addDataRecord(StepDataRecord record) throws ProcessingException;
}
