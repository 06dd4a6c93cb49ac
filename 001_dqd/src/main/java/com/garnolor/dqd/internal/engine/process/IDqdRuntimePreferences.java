package com.garnolor.dqd.internal.engine.process;

/**
 * Limits consulted during processing. The combination count grows multiplicatively with the number
 * of rules, so the limit can be reached quickly.
 */
public interface IDqdRuntimePreferences {

    /**
     * Get limit for count of filter combination to be processed.
     * The number indicates a limit of count of filter combinations possibly found in the data.
     * E.g. for 1k Rule A as rule definition
     *      5k Rule B as rule definition
     * then 1000*5000=5M filter combinations are possible in the data to be.
     *
     * If this limit is exceeded then some actions must be applied.
     *
     * @return limit for count of filter combinations
     */
    long getFilterCombinationLimit();
}
