/*
 * Main dimension: after the base class builds the results, it checks that there are exactly two
 * and that codes VALID and INVALID are both present. It keeps those two results for direct access.
 * Failed checks only add validation errors, so construction still succeeds and either getter may
 * return null.
 */
package com.garnolor.dqd.config.dimensions;

import com.garnolor.dqd.config.beans.DqdDimensionBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.core.IDqdDimension;

/**
 * Main/top-level dimension.
 *
 * Consistent with generic dimension except for the fact that it has exactly two results, VALID and INVALID.
 */
public class DqdMainDimension extends DqdDimensionBase {

    private static final String RESULT_CODE_VALID = "VALID";
    private static final String RESULT_CODE_INVALID = "INVALID";
    private final DqdDimensionResult validResult;
    private final DqdDimensionResult invalidResult;

    public DqdMainDimension(DqdDimensionBean bean, IDqdConfigValidationContext configCtx) {
        super(bean, configCtx);

        // The count and presence checks are separate. Results VALID, VALID pass the count but fail
        // missing_invalid, while VALID, INVALID, OTHER fail only the count.
        configCtx.validateIsTrue(results.size() == 2, "incorrect_length",
                "Main dimension {0} must have exactly two results, VALID and INVALID.", code);
        validResult = getResultByCode(RESULT_CODE_VALID);
        invalidResult = getResultByCode(RESULT_CODE_INVALID);
        configCtx.validateNotNull(validResult, "missing_valid",
                "Main dimension {0} must have VALID result.", code);
        configCtx.validateNotNull(invalidResult, "missing_invalid",
                "Main dimension {0} must have INVALID result.", code);
    }

    private DqdDimensionResult getResultByCode(String code) {
        for (DqdDimensionResult r : this.results) {
            // Exact, case-sensitive match on the code; the first result with that code is
            // returned.
            if (r.getCode().equals(code))
                return r;
        }
        return null;
    }

    public DqdDimensionResult getInvalidResult() {
        return invalidResult;
    }

    public DqdDimensionResult getValidResult() {
        return validResult;
    }

    @Override
    public boolean isMainDimension() {
        return true;
    }
}
