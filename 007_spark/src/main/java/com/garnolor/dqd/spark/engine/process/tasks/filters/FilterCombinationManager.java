/*
 * Contract for a per-partition store that hands out the combination for a record's key and later
 * emits every combination together with its parent rollups.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqc.tasks.common.spark.IPair;
import com.garnolor.dqd.commons.IDqdProcRecord;

import java.util.Iterator;

interface FilterCombinationManager {
    int keySize(); // "Number of filter columns"

    FilterCombination getForRecord(IDqdProcRecord procRecord);

    Iterator<IPair<Object, FilterCombination>> getAllWithParents();
}
