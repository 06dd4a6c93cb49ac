/*
 * Stores one partition's sampled records and gives each a unique id: the partition's bucket start
 * plus the record's slot index in a list. A removed slot is set to null and its index is queued
 * for reuse, oldest first, so ids stay in a compact range above bucketStart. getAll returns every
 * live record with its id.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldheapandmerge;

import com.garnolor.dqd.commons.IDqdProcRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import scala.Tuple2;

public class RecordRepository {

    private final ArrayList<RecordEntry> repository;
    /**
     * The indexes of null slots. Their count equals the number of nulls in the list, which getAll
     * relies on to size its array.
     */
    private final Deque<Integer> availableRids;
    private final long bucketStart;
    /**
     * The next never-used index, always equal to the list size.
     */
    private int lastRid;

    public RecordRepository(long bucketStart) {
        repository = new ArrayList<RecordEntry>();
        availableRids = new ArrayDeque<Integer>();

        this.bucketStart = bucketStart;
        lastRid = 0;
    }

    public RecordEntry put(IDqdProcRecord record) {
        RecordEntry newRecordEntry;
        if (availableRids.isEmpty()) {
            // rid equals the entry's index in the repository
            int rid = lastRid++;
            long urid = bucketStart + rid;
            newRecordEntry = new RecordEntry(urid, record);

            repository.add(newRecordEntry);
        } else {
            // Reused slots are taken from the head while removals append to the tail, so the
            // oldest freed index is reused first.
            int rid = availableRids.removeFirst();
            long urid = bucketStart + rid;
            newRecordEntry = new RecordEntry(urid, record);

            repository.set(rid, newRecordEntry);
        }

        return newRecordEntry;
    }

    public void remove(RecordEntry recordEntry) {
        repository.set(urid2rid(recordEntry.urid), null);
        availableRids.add(urid2rid(recordEntry.urid));
    }

    public RecordEntry get(long urid) {
        return repository.get(urid2rid(urid));
    }

    public Tuple2<Long, IDqdProcRecord>[] getAll() {
        // For example, 5 slots with 2 freed give an array of 3, filled in slot order.
        Tuple2<Long, IDqdProcRecord>[] records = new Tuple2[repository.size() - availableRids.size()];
        int i = 0;
        for (RecordEntry recordEntry : repository) {
            if (recordEntry != null) {
                records[i++] = new Tuple2(recordEntry.urid, recordEntry.record);
            }
        }
        return records;
    }

    private int urid2rid(long urid) {
        // The difference fits in an int because slot indexes come from an int counter.
        return (int) (urid - bucketStart);
    }

    public static class RecordEntry {
        private final IDqdProcRecord record;
        private final long urid;
        /**
         * The number of heaps currently holding this record's id.
         */
        private int uses = 0;

        private RecordEntry(long urid, IDqdProcRecord record) {
            this.urid = urid;
            this.record = record;
        }

        public long getRecordID() {
            return urid;
        }

        public void incrementUses() {
            uses++;
        }

        public void decrementUses() {
            uses--;
        }

        public boolean isNotUsed() {
            return uses <= 0;
        }
    }
}
