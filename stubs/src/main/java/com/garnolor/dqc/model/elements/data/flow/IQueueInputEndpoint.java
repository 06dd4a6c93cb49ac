// Stand-in for the host platform: a queue a step writes batches of records to.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IQueueInputEndpoint {
    void putBatch(IRecord[] records) throws InterruptedException;

    boolean isClosed();

    void close();
}
