/*
 * Looks up the filter combination for each processing record, keeps all combinations keyed by
 * Object arrays, and can compute their parent links.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqd.commons.IDqdProcRecord;

import java.util.Map;

public interface IDqdFilterCombinationMap {

    IDqdFilterCombination getForRecord(IDqdProcRecord procRecord);

    void computeParents();

    Map<Object[], IDqdFilterCombination> getAll();

    long size();
}
