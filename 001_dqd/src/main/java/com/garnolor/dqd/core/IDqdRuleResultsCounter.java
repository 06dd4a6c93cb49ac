package com.garnolor.dqd.core;

import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;

/**
 * Interface for results of rules
 */
public interface IDqdRuleResultsCounter {

    /**
     * Add result to this counter
     * 
     * @param result value can be {@link com.garnolor.dqd.commons.DqdConstants#INVALIDITY_PASS_RESULT},
     * {@link com.garnolor.dqd.commons.DqdConstants#INVALIDITY_FAIL_RESULT} or
     * {@link com.garnolor.dqd.commons.DqdConstants#INVALIDITY_EXCLUDED_RESULT}
     */
    void addResult(int result);

    /**
     * Add all records from given {@code results} to this results, effectively JOINing sets of records and their
     * results.
     * 
     * @param results results to add into this
     */
    void addResults(IDqdRuleResultsCounter results);

    /**
     * Gets all results.
     *
     * @return All results
     */
    IDqdRuleResult[] getResults();

    /**
     * Returns number of records with any invalidity reason
     *
     * @return number of records with any invalidity reason
     */
    public long getInvalid();

    /**
     * Contains number of records for specific invalidity reason from dimension
     */
    public interface IDqdInvalidityReasonResult {

        /**
         * Gets related invalidity reason.
         * 
         * @return invalidity reason description
         */
        DqdInvalidityReason getInvalidityReason();

        /**
         * Gets number of entity records that are have current value as invalidity reason.
         * 
         * @return number of entity records
         */
        long getCount();
    }

    /**
     * Represents result of a rule for a single dimension.
     */
    public interface IDqdRuleResult {

        /**
         * Gets next dimension result.
         *
         * @return dimension result description
         */
        IDqdDimension.DqdDimensionResult getDimensionResult();

        /**
         * Number of passed records for this data quality rule in given
         * {@link #getDimensionResult() dimension}
         *
         * @return number of passed records for this data quality rule and dimension
         */
        long getCount();

        /**
         * Number of total records for this data quality rule
         *
         * @return number of total records for this data quality rule (number of passed records + number of failed)
         */
        long getTotal();

        /**
         * Return results for all invalidity reasons associated with rule and dimension
         *
         * @return array of all invalidity reasons and theirs results
         */
        IDqdInvalidityReasonResult[] getInvalidityReasonsResults();
    }

    /**
     * Factory of results counters.
     */
    public interface IDqdRuleResultsCounterFactory {

        /**
         * Creates results counter.
         * 
         * @return results counter implementation
         */
        IDqdRuleResultsCounter createResultsCounter();

    }
}
