// Stand-in for the host platform: a bucket directory sized for a few entries per bucket.
package com.garnolor.dqc.tasks.common.data.table;

@SuppressWarnings("rawtypes")
public class DataStrategyFlexDir implements IDataStrategy {

    public static final DataStrategyFlexDir INSTANCE = new DataStrategyFlexDir();

    @Override
    public int getEntriesPerBucket() {
        return 4;
    }
}
