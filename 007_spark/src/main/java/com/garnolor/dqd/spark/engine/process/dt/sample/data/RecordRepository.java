/*
 * Stores records in numbered slots and hands out the slot index (rid) as their id. Removed slots
 * go onto a stack of free rids. Later adds reuse them, last freed first, so the rids of other
 * records never move. Iteration and size leave out the freed slots.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

import com.garnolor.dqd.commons.IDqdProcRecord;

import java.util.Arrays;
import java.util.Iterator;

public class RecordRepository implements Iterable<RecordRepository.RecordEntry> {
    private static final int[] EMPTY_INT_ARRAY = new int[0];

    RecordEntry[] records;
    int recordsSize = 0;
    /**
     * Stack of freed rids, where only the first availableRidsSize entries are live.
     */
    transient int[] availableRids = EMPTY_INT_ARRAY;
    transient int availableRidsSize = 0;

    transient int maxChangeSize;

    RecordRepository() {}

    public RecordRepository(int size, int maxChangeSize) {
        this.maxChangeSize = maxChangeSize;
        records = new RecordEntry[size];
    }

    /**
     * With no free rid the record takes the next fresh slot, which throws
     * ArrayIndexOutOfBoundsException once the array is full. Otherwise the most recently freed
     * entry is reused and only its record is set, because remove already cleared its meta.
     */
    public int add(IDqdProcRecord record) {
        int rid;

        if (availableRidsSize <= 0) {
            RecordEntry newRecordEntry = new RecordEntry(record);
            rid = recordsSize++;
            records[rid] = newRecordEntry;
        } else {
            rid = availableRids[--availableRidsSize];
            RecordEntry newRecordEntry = records[rid];
            newRecordEntry.record = record;
        }

        return rid;
    }

    /**
     * Clears the entry and pushes its rid, growing the stack by maxChangeSize when it is full;
     * e.g. the first remove grows the empty stack to maxChangeSize slots.
     */
    public void remove(int rid) {
        records[rid].reset();
        if (availableRidsSize >= availableRids.length) {
            availableRids = Arrays.copyOf(availableRids, availableRids.length + maxChangeSize);
        }
        availableRids[availableRidsSize++] = rid;
    }

    public RecordEntry get(int rid) {
        return records[rid];
    }

    @Override
    public Iterator<RecordEntry> iterator() {
        return new Iterator<RecordEntry>() {
            private int idx = nextIdx(0);

            @Override
            public boolean hasNext() {
                return idx < recordsSize;
            }

            @Override
            public RecordEntry next() {
                RecordEntry current = records[idx];
                idx = nextIdx(idx + 1);
                return current;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            // skips slots whose record has been removed
            private int nextIdx(int fromIdx) {
                for (; fromIdx < recordsSize && records[fromIdx].getRecord() == null; fromIdx++) {
                }
                return fromIdx;
            }
        };
    }

    /**
     * Live records are the fresh slots handed out minus the ones currently free.
     */
    public long size() {
        return recordsSize - availableRidsSize;
    }

    public static class RecordEntry {
        IDqdProcRecord record;
        // non-negative: use count; negative: encoded new id (-id - 1)
        transient int meta = 0;

        RecordEntry() {}

        private RecordEntry(IDqdProcRecord record) {
            this.record = record;
        }

        private void reset() {
            record = null;
            meta = 0;
        }

        public void incrementUses() {
            meta++;
        }

        public void decrementUses() {
            meta--;
        }

        public boolean isNotUsed() {
            return meta == 0;
        }

        public IDqdProcRecord getRecord() {
            return record;
        }

        public boolean hasNewId() {
            return meta < 0;
        }

        public int getNewId() {
            return -meta - 1;
        }

        /**
         * Stores rid 0 as -1, so a new id never looks like a zero use count; setNewId(3) leaves
         * meta -4 and getNewId returns 3.
         */
        public void setNewId(int rid) {
            meta = -rid - 1;
        }
    }
}
