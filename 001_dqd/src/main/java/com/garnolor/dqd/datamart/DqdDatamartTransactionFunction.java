package com.garnolor.dqd.datamart;

import com.garnolor.dqd.commons.exceptions.DqdException;

/**
 * Function which can throw {@link com.garnolor.dqd.commons.exceptions.DqdException}
 * @param <T> return type of function
 */
@FunctionalInterface
public interface DqdDatamartTransactionFunction<T> {

    /**
     * Work run against one datamart transaction; it may throw the checked DqdException.
     */
    T apply(DqdDatamartTransaction transaction) throws DqdException;
}
