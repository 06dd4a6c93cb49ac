// Stand-in for the host platform: a queue a step reads batches of records from.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IQueueOutputEndpoint {
    /** The next batch, or null at the end of the data. */
    IRecord[] getBatch() throws InterruptedException;

    boolean isClosed();

    void close();
}
