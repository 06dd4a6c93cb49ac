/*
 * Maps rule result codes to integer values and back, and tells whether a value means invalid.
 */
package com.garnolor.dqd.commons;

public interface IDqdRuleResultConvertor {
    public int convert(String code);

    public String convert(int value);

    public boolean isInvalid(int value);
}
