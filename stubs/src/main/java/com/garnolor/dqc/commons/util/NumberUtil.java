package com.garnolor.dqc.commons.util;

/**
 * Stand-in for the host platform: number of decimal places used when printing decimals.
 */
public class NumberUtil {

    public static int getDoubleScale() {
        return 15;
    }
}
