/*
 * Fixed-capacity array of RecRef ordered by rand, used first as a max heap and later as an
 * ascending array. While isHeap is set, addToHeap sifts new entries up and replaceHeapMax sifts a
 * replacement down from the root, so the largest rand sits at index 0. The first asSortedArray
 * call heap-sorts in place and clears isHeap for good; later calls return the sorted array, and
 * asHeap then throws. lastIdx is the last filled slot, or -1 when empty.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

import java.util.Arrays;
import java.util.Iterator;

public class SampleImpl<ID extends Number> implements Sample<ID>, SampleAsHeap<ID>, SampleAsSortedArray<ID> {
    private RecRef<ID>[] samples;
    private int lastIdx = -1;
    private boolean isHeap = true;

    SampleImpl() {
        this(0);
    }

    public SampleImpl(int sampleSize) {

        samples = new RecRef[sampleSize];
    }

    @Override
    public Sample<ID> copy() {
        SampleImpl<ID> out = new SampleImpl<ID>(samples.length);
        // Only the filled slots are copied; the RecRef objects themselves are shared.
        System.arraycopy(samples, 0, out.samples, 0, lastIdx + 1);
        out.lastIdx = lastIdx;
        out.isHeap = isHeap;

        return out;
    }

    @Override
    public boolean isMaxHeap() {
        return isHeap;
    }

    @Override
    public SampleAsHeap<ID> asHeap() {
        if (!isHeap) {
            throw new IllegalStateException("Sample is not heap anymore.");
        }
        return this;
    }

    @Override
    public boolean isMinSorted() {
        return !isHeap;
    }

    @Override
    public SampleAsSortedArray<ID> asSortedArray() {
        if (isHeap) {
            sort();
        }
        return this;
    }

    @Override
    public int size() {
        return lastIdx + 1;
    }

    @Override
    public RecRef<ID> get(int idx) {
        return samples[idx];
    }

    @Override
    public void addToHeap(RecRef<ID> recordReference) {
        // Has no capacity check, so it throws ArrayIndexOutOfBoundsException on a full sample;
        // callers check isFull first.
        int currIdx = ++lastIdx;
        int parentIdx = parentIdx(currIdx);

        // Smaller-rand parents move down one level until the new rand no longer exceeds its
        // parent's; an equal value stops the climb.
        while (currIdx > 0 && recordReference.getRand() > samples[parentIdx].getRand()) {
            samples[currIdx] = samples[parentIdx];
            currIdx = parentIdx;
            parentIdx = parentIdx(currIdx);
        }
        samples[currIdx] = recordReference;
    }

    @Override
    public boolean isFull() {
        return lastIdx + 1 == samples.length;
    }

    /**
     * The new reference takes the root's place and sinks below each child with a larger rand; an
     * equal rand stops the descent.
     */
    @Override
    public void replaceHeapMax(RecRef<ID> recordReference) {
        if (lastIdx < 0) {
            throw new IllegalStateException("Heap is empty, nothing to replace.");
        }
        int currIdx = 0;
        int maxChildIdx;
        while ((maxChildIdx = maxChildIdx(currIdx)) != -1) {
            if (recordReference.getRand() >= samples[maxChildIdx].getRand()) {
                break;
            }
            samples[currIdx] = samples[maxChildIdx];
            currIdx = maxChildIdx;
        }
        samples[currIdx] = recordReference;
    }

    @Override
    public RecRef<ID> getMax() {
        return samples[0];
    }

    // merges two ascending arrays, keeping at most samples.length smallest entries
    @Override
    public void merge(SampleAsSortedArray<ID> other, RecordReferenceMerger<ID> recRefMerger) {
        SampleImpl<ID> otherSample = (SampleImpl)other;
        RecRef<ID>[] otherSamples = otherSample.samples;

        if (lastIdx < 0 && otherSample.lastIdx < 0) {
            return;
        }

        RecRef<ID>[] result = new RecRef[samples.length];
        int thisIdx = 0;
        int otherIdx = 0;
        // Takes every entry from both sides when they fit; e.g. capacity 3, this [0.1, 0.4] and
        // other [0.2, 0.3] give realLength min(3, 4) = 3 and result [0.1, 0.2, 0.3].
        int realLength = Math.min(samples.length, lastIdx + otherSample.lastIdx + 2);
        for (int i = 0; i < realLength; i++) {
            boolean otherIsExhausted = otherIdx > otherSample.lastIdx;
            boolean thisHasElements = thisIdx <= lastIdx;
            RecRef<ID> thisRecRef = samples[thisIdx];
            RecRef<ID> otherRecRef = otherSamples[otherIdx];
            RecRef<ID> mergedRecRef;
            // On equal rand the left entry is taken first.
            if (otherIsExhausted || (thisHasElements && thisRecRef.getRand() <= otherRecRef.getRand())) {
                mergedRecRef = recRefMerger.getMergedFromLeft(thisRecRef);
                thisIdx++;
            } else {
                mergedRecRef = recRefMerger.getMergedFromRight(otherRecRef);
                otherIdx++;
            }

            result[i] = mergedRecRef;
        }
        samples = result;
        lastIdx = realLength - 1;
    }

    @Override
    public Iterator<RecRef<ID>> iterator() {
        return Arrays.asList(samples).subList(0, lastIdx + 1).iterator();
    }

    /**
     * Appends without reordering and marks the sample as sorted, so the sorted view holds only if
     * entries arrive in ascending rand order; it throws once capacity is reached.
     */
    public void add(RecRef<ID> recRef) {
        isHeap = false;
        samples[++lastIdx] = recRef;
    }

    private int parentIdx(int childIdx) {
        return (childIdx - 1) / 2;
    }

    private int firstChild(int parentIdx) {
        return parentIdx * 2 + 1;
    }

    /**
     * Returns -1 for a leaf, the left child when it is the last filled slot, and otherwise the
     * child with the larger rand, with the left child winning ties.
     */
    private int maxChildIdx(int parentIdx) {
        int leftChildIdx = firstChild(parentIdx);

        if (leftChildIdx > lastIdx) {
            return -1;
        } else {
            if (leftChildIdx == lastIdx) {
                return leftChildIdx;
            }

            int rightChildIdx = leftChildIdx + 1;

            return samples[leftChildIdx].getRand() >= samples[rightChildIdx].getRand() ?
                    leftChildIdx :
                    rightChildIdx;
        }
    }

    // in-place heap sort of the max heap into ascending order
    private void sort() {
        isHeap = false;
        int lastHeapIdx = lastIdx;
        int lastIdxBackup = lastIdx;
        while (lastHeapIdx > 0) {
            RecRef<ID> temp = samples[lastHeapIdx];
            samples[lastHeapIdx] = samples[0];
            lastHeapIdx--;
            // Shrinking lastIdx hides the sorted tail from replaceHeapMax, so it sifts only within
            // the remaining heap; e.g. [0.9, 0.5, 0.7] becomes [0.7, 0.5, 0.9], then [0.5, 0.7,
            // 0.9].
            lastIdx = lastHeapIdx;
            replaceHeapMax(temp);
        }

        lastIdx = lastIdxBackup;
    }
}
