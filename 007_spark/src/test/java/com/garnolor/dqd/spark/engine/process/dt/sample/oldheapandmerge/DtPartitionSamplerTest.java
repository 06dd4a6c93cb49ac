/*
 * Runs one DtPartitionSampler over two partitions of two records each, and checks that the ids it
 * pairs with stored records differ between partitions instead of restarting at 0.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldheapandmerge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.internal.engine.process.dt.MainDimensionRuleResolver;
import com.garnolor.dqd.spark.engine.process.DqdSparkProcRecord;
import com.garnolor.dqd.spark.engine.process.tasks.filters.FilterCombinationKeyGenerator;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import scala.Tuple2;

class DtPartitionSamplerTest {

    @Test
    void partitionsNumberTheirStoredRecordsApart() throws Exception {
        // one filter combination, no rules, one aggregation that every record fails, sample size 2
        DtPartitionSampler sampler = new DtPartitionSampler(2, 1, 7, new FilterCombinationKeyGenerator(new DqdProcRecordFormat.ColumnBinding[0]),
                new MainDimensionRuleResolver[0], 1);
        List<Long> ids = new ArrayList<>();
        for (int partition = 0; partition < 2; partition++) {
            List<IDqdProcRecord> records = List.of(new DqdSparkProcRecord(new Object[] {1}, 0, 0, 1), new DqdSparkProcRecord(new Object[] {2}, 0, 0, 1));
            // Only the first element of the iterator that call returns is read; its records hold
            // (id, record) pairs.
            for (Tuple2<Long, IDqdProcRecord> record : sampler.call(partition, records.iterator()).next().records) {
                ids.add(record._1());
            }
        }
        // Partition 0 is expected to give 0 and 1, and partition 1 to give 2 and 3, in that order.
        assertEquals(List.of(0L, 1L, 2L, 3L), ids);
    }
}
