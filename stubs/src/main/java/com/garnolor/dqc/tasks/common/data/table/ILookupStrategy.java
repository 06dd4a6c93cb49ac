// Stand-in for the host platform: how the hash of a serialized key is turned into a bucket of
// the table file.
package com.garnolor.dqc.tasks.common.data.table;

public interface ILookupStrategy<K> {

    int bucketOf(int keyHash, int bucketCount);
}
