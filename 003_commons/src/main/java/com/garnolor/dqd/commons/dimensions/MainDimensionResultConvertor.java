/*
 * Converts a rule's result codes to integers using the rule's invalidity reasons. A code the rule
 * does not know falls back to the rule's default result.
 */
package com.garnolor.dqd.commons.dimensions;

import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.util.List;

/**
 * Convertor for results of rules that map to MAIN dimension.
 * The convertor turns string result codes into integer indexes:
 * 0 stands for VALID, i + 1 for the i-th invalidity reason of the rule.
 */
public class MainDimensionResultConvertor implements IDqdRuleResultConvertor {

    private final DqdInvalidityReason[] invalidityReasons;
    /**
     * Zero-based position of the default invalidity reason, or -1 when the default is VALID, so
     * otherReasonIndex + 1 is always a usable code.
     */
    private final int otherReasonIndex;

    public MainDimensionResultConvertor(IDqdRule.IDqdRuleInstance ruleInstance) {
        final List<DqdInvalidityReason> irs = ruleInstance.getRule().getInvalidityReasons();
        this.invalidityReasons = irs.toArray(new DqdInvalidityReason[irs.size()]);
        // Must run after invalidityReasons is set, because getOtherIndex searches that array.
        this.otherReasonIndex = getOtherIndex(ruleInstance.getRule().getDefaultResult());
    }

    private int getOtherIndex(String defaultResult) {
        if ("VALID".equals(defaultResult)) {
            return -1;
        }
        for (int i = 0; i < invalidityReasons.length; ++i) {
            if (defaultResult.equals(invalidityReasons[i].getCode())) {
                return i;
            }
        }
        // Reached when the default result is neither VALID nor any of the rule's invalidity
        // reasons.
        throw new IllegalStateException("Default invalidity reason not found. It should have been validated.");
    }

    @Override
    public int convert(String code) {
        if ("VALID".equals(code)) {
            return 0;
        }
        for (int i = 0; i < invalidityReasons.length; ++i) {
            if (invalidityReasons[i].getCode().equals(code)) {
                return i + 1;
            }
        }
        // Example: reasons [A, B] with default B give otherReasonIndex 1, so an unknown code
        // becomes 2, the code for B. With default VALID, an unknown code becomes 0.
        return otherReasonIndex + 1;
    }

    @Override
    public String convert(int code) {
        if (code == 0) {
            return "VALID";
        }
        // A code below zero or above the number of reasons throws ArrayIndexOutOfBoundsException.
        return invalidityReasons[code - 1].getCode();
    }

    @Override
    public boolean isInvalid(int code) {
        return code != 0;
    }
}
