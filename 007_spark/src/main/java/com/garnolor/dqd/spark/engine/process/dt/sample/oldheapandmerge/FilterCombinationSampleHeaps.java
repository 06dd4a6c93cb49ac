/*
 * Keeps, for one filter combination, a bounded random sample of the records that fail each rule
 * and each aggregation. Each heap holds (random value, record id) pairs with the largest value on
 * top, so the sampleSize smallest values seen survive. The records themselves live in a shared
 * RecordRepository whose entries count how many heaps refer to them, and an entry is dropped once
 * no heap uses it. toFilterCombinationSample drains the heaps and leaves them empty.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldheapandmerge;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.internal.engine.process.dt.MainDimensionRuleResolver;

import java.util.Comparator;
import java.util.PriorityQueue;

import scala.Tuple2;

public class FilterCombinationSampleHeaps {

    private final PriorityQueue<Tuple2<Double, Long>>[] rulesHeaps;
    private final PriorityQueue<Tuple2<Double, Long>>[] aggsHeaps;
    private final int sampleSize;
    private final MainDimensionRuleResolver[] mainDimRuleResolvers;
    private final RecordRepository recordRepository;

    /**
     * The entry and pair created for the record being offered. They are shared across heaps within
     * one offer call, so the record is stored once however many heaps take it.
     */
    private RecordRepository.RecordEntry currentRecordEntry;
    private Tuple2<Double, Long> currentRandRecordPair;

    public FilterCombinationSampleHeaps(int sampleSize,
                                        MainDimensionRuleResolver[] mainDimRuleResolvers,
                                        int aggsCount,
                                        RecordRepository recordRepository) {
        this.sampleSize = sampleSize;
        this.mainDimRuleResolvers = mainDimRuleResolvers;
        this.recordRepository = recordRepository;
        rulesHeaps = new PriorityQueue[mainDimRuleResolvers.length];
        aggsHeaps = new PriorityQueue[aggsCount];

        for (int i = 0; i < rulesHeaps.length; i++) {
            rulesHeaps[i] = new PriorityQueue<Tuple2<Double, Long>>(sampleSize, new ReverseOrderTupleComparator());
        }

        for (int i = 0; i < aggsHeaps.length; i++) {
            aggsHeaps[i] = new PriorityQueue<Tuple2<Double, Long>>(sampleSize, new ReverseOrderTupleComparator());
        }
    }

    public void offer(IDqdProcRecord record, double random) {
        for (int i = 0; i < rulesHeaps.length; i++) {
            // A rule heap takes the record only when its resolver marks the record invalid.
            if (mainDimRuleResolvers[i].isInvalid(record)) {
                offerRecordToHeap(rulesHeaps[i], record, random);
            }
        }

        for (int i = 0; i < aggsHeaps.length; i++) {
            // An aggregation heap takes the record only when that aggregation's result is false.
            if (!record.getAggResult(i)) {
                offerRecordToHeap(aggsHeaps[i], record, random);
            }
        }

        // Clearing makes the next offer store its own record; without it, a later record would
        // reuse this record's id and entry.
        currentRecordEntry = null;
        currentRandRecordPair = null;
    }

    public FilterCombinationSample toFilterCombinationSample() {
        Tuple2<Double, Long>[][] rulesSamples = heapsToSortedArrays(rulesHeaps);
        Tuple2<Double, Long>[][] aggsSamples = heapsToSortedArrays(aggsHeaps);
        return new FilterCombinationSample(rulesSamples, aggsSamples);
    }

    private Tuple2<Double, Long>[][] heapsToSortedArrays(PriorityQueue<Tuple2<Double, Long>>[] heaps) {
        Tuple2<Double, Long>[][] samples = new Tuple2[heaps.length][];
        for (int i = 0; i < heaps.length; i++) {
            samples[i] = new Tuple2[heaps[i].size()];
            // remove returns the largest random value first, so filling from the end leaves the
            // array ascending. For example, a heap of 0.7, 0.2 and 0.5 gives [0.2, 0.5, 0.7].
            for (int j = samples[i].length - 1; j >= 0; j--) {
                samples[i][j] = heaps[i].remove();
            }
        }

        return samples;
    }

    private void offerRecordToHeap(PriorityQueue<Tuple2<Double, Long>> sampleHeap, IDqdProcRecord record, double random) {

        // If sample is full try to remove an item
        // If new item is more random than all in heap, cancel insertion
        if (sampleHeap.size() >= sampleSize) {
            // A value equal to the top is rejected. A smaller value evicts the current largest,
            // whose entry loses one use.
            if (random < sampleHeap.peek()._1()) {
                cleanRemoved(sampleHeap.remove());
            } else {
                return;
            }
        }

        // Eviction happens before storing, so a slot freed by the evicted record can be reused for
        // the new one.
        if (currentRecordEntry == null) {
            currentRecordEntry = recordRepository.put(record);
            currentRandRecordPair = new Tuple2(random, currentRecordEntry.getRecordID());
        }

        // insert the new item
        sampleHeap.add(currentRandRecordPair);
        // Counts one use for each heap that holds the pair.
        currentRecordEntry.incrementUses();
    }

    private void cleanRemoved(Tuple2<Double, Long> removed) {
        RecordRepository.RecordEntry removedRecordEntry = recordRepository.get(removed._2());
        removedRecordEntry.decrementUses();
        if (removedRecordEntry.isNotUsed()) {
            recordRepository.remove(removedRecordEntry);
        }
    }

    /**
     * Reverses the natural order of the random value, which turns the PriorityQueue's min-heap
     * into a max-heap. Record ids do not break ties.
     */
    static class ReverseOrderTupleComparator implements Comparator<Tuple2<Double, Long>> {
        @Override
        public int compare(Tuple2<Double, Long> o1, Tuple2<Double, Long> o2) {
            return o2._1().compareTo(o1._1());
        }
    }
}
