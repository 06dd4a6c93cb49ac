package com.garnolor.dqd.eval.rules;

import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;

/**
 * {@link IDqdRuleRuntimeBase Rule evaluator} that processes more records at once.
 */
public interface IDqdFlowRuleRuntime extends IDqdRuleRuntimeBase
{

    /**
     * Initialize the evaluator before the first use.
     *
     * @throws DqdException unexpected failure
     */
    void initiate() throws DqdException;

    /**
     * Evaluates the expression on all the records in {@code input}. Assigns the rule result as well as aggregate result if appropriate.
     * All the records from {@code input} are written to {@code output} when they are processed. Notice that positions for both input
     * and output must be 0 and record counts must be equal.
     *
     * @param input  the input holder
     * @param output the output holder
     *
     * @throws DqdException unexpected failure
     */
    void run(IDqdHolder input, IDqdHolder output) throws DqdException;

    /**
     * Disposes the evaluator which is going to be no longer used.
     *
     * @throws Exception unexpected failure
     */
    void dispose() throws Exception;
}
