/*
 * Immutable reference to a sampled record: the rand value that orders it inside a sample, its id,
 * and an optional code that the two-argument constructor leaves null.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

public class RecRef<ID extends Number> {
    private final double rand;
    private final ID id;
    private final String explCode;

    RecRef() {
        this(0d, null, null);
    }

    public RecRef(double rand, ID id) {
        this(rand, id, null);
    }

    public RecRef(double rand, ID id, String explCode) {
        this.rand = rand;
        this.id = id;
        this.explCode = explCode;
    }

    public double getRand() {
        return rand;
    }

    public ID getId() {
        return id;
    }

    public String getExplCode() {
        return explCode;
    }
}
