// Stand-in for the host platform: the storage levels an RDD can be cached with.
package com.garnolor.dqc.tasks.common.spark;

import org.apache.spark.storage.StorageLevel;

public enum CacheLevel {
    MEMORY_ONLY(StorageLevel.MEMORY_ONLY()),
    MEMORY_AND_DISK(StorageLevel.MEMORY_AND_DISK());

    final StorageLevel level;

    CacheLevel(StorageLevel level) {
        this.level = level;
    }
}
