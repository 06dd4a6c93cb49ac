package com.garnolor.dqd.commons.parameters;

/**
 * All values are read once, when this class is initialized; later changes to properties or the
 * environment are ignored. Compression is on only if the value equals "COMPRESS" in any case, and
 * any other value leaves it off. The rule settings read environment names spelled RULES, not RULE.
 */
public class DqdRuntimeParameters {

    /**
     * Degree of parallelism for DQD executor.
     */
    public static final int DQD_EXECUTOR_PARALLEL = DqdRuntimeParametersResolver
        .getIntProperty("dqd.executor.parallel", "DQD_EXECUTOR_PARALLEL", 5);

    /**
     * Whether to log DQD runs. Default yes.
     */
    public static final boolean DQD_EXECUTOR_LOG = DqdRuntimeParametersResolver
        .getBooleanProperty("dqd.executor.log", "DQD_EXECUTOR_LOG", true);

    /**
     * How many records to store in memory before dumping to storage when performing
     * rule checking.
     */
    public static final int DQD_IO_HASH_MEM_SIZE = DqdRuntimeParametersResolver
        .getIntProperty("dqd.io.hash.memSize", "DQD_IO_HASH_MEM_SIZE", 10_000);

    /**
     * How many records to store in memory before dumping to storage when executing DQD rules.
     */
    public static final Integer DQD_IO_STORAGE_MEM_SIZE = DqdRuntimeParametersResolver
        .getIntProperty("dqd.io.storage.memSize", "DQD_IO_STORAGE_MEM_SIZE", 10_000);

    /**
     * Whether to compress storage files.
     */
    public static final boolean DQD_IO_STORAGE_COMPRESS =
        "COMPRESS".equalsIgnoreCase(DqdRuntimeParametersResolver
            .getProperty("dqd.io.storage.compress", "DQD_IO_STORAGE_COMPRESS", "NONE"));

    /**
     * Batch size for rule application.
     */
    public static final Integer DQD_RULE_BATCH_SIZE = DqdRuntimeParametersResolver
        .getIntProperty("dqd.rules.batchSize", "DQD_RULES_BATCH_SIZE", 1000);

    /**
     * Parallelism for rule plan computations.
     */
    public static final Integer DQD_RULE_PLAN_PARALLELISM = DqdRuntimeParametersResolver
        .getIntProperty("dqd.rules.plan.parallelism", "DQD_RULES_PLAN_PARALLELISM", 1);

}
