/*
 * Batch size for database layers, read from system property dqd.db.batchSize, default 100.
 */
package com.garnolor.dqd.datamart.db;

public class DqdDbRuntimeParameters {

    public static final Integer DB_BATCH_SIZE = Integer.getInteger("dqd.db.batchSize", 100);

}
