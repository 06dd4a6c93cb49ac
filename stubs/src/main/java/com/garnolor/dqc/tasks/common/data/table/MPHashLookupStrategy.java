// Stand-in for the host platform: bucket = key hash modulo the bucket count.
package com.garnolor.dqc.tasks.common.data.table;

@SuppressWarnings("rawtypes")
public class MPHashLookupStrategy implements ILookupStrategy {

    public static final MPHashLookupStrategy INSTANCE = new MPHashLookupStrategy();

    @Override
    public int bucketOf(int keyHash, int bucketCount) {
        return Math.floorMod(keyHash, bucketCount);
    }
}
