package com.garnolor.dqd.internal.engine.process.dt;

public class DqdGenericSampler {

    /** Rows that should be sampled */
    private int toSelectLeft;

    /** Records in data remaining */
    private long recordsLeft;

    public DqdGenericSampler(int sampleSize, long totalCount) {
        this.toSelectLeft = sampleSize;
        this.recordsLeft = totalCount;
    }

    /**
     * Call once per record, in order. The chance of selecting is picks still needed over records
     * left including this one: 2 needed with 5 left gives 2/5.
     */
    public boolean select(float randomFloat) {
        float probability = (float) toSelectLeft / recordsLeft;
        recordsLeft--;
        if (randomFloat < probability) {
            toSelectLeft--;
            return true;
        }
        return false;
    }

}
