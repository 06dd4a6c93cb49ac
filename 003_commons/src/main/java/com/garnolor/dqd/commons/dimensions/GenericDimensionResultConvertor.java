/*
 * Maps dimension result codes to their position in the list given at construction, and maps
 * positions back to codes.
 */
package com.garnolor.dqd.commons.dimensions;

import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.config.core.IDqdDimension;

import java.util.List;

public class GenericDimensionResultConvertor implements IDqdRuleResultConvertor {
    /**
     * Returned by convert(int) for -1, which is the value convert(String) gives for a code not in
     * the list.
     */
    public static final String RESULT_UNKNOWN = "__RESULT_UNKNOWN__";
    private final IDqdDimension.DqdDimensionResult[] results;

    public GenericDimensionResultConvertor(List<IDqdDimension.DqdDimensionResult> results) {
        // The list is turned into an array so that the position returned by convert(String) can
        // index it directly.
        this.results = results.toArray(new IDqdDimension.DqdDimensionResult[results.size()]);
    }

    @Override
    public int convert(String result) {
        int i = 0;
        for(IDqdDimension.DqdDimensionResult r : results) {
            // The first match wins, so for duplicate codes only the earliest position is ever
            // returned. Example: codes [A, B]; convert("B") gives 1, and convert(1) gives "B".
            if(r.getCode().equals(result)) {
                return i;
            }
            ++i;
        }

        return -1;
    }

    @Override
    public String convert(int result) {
        if(result == -1) {
            return RESULT_UNKNOWN;
        } else {
            // Any value other than -1 must be a valid position in the array, or
            // ArrayIndexOutOfBoundsException is thrown.
            return results[result].getCode();
        }
    }

    @Override
    public boolean isInvalid(int result) {
        throw new UnsupportedOperationException(getClass() + " does not support isInvalid()");
    }
}
