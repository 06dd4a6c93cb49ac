// Stand-in for the host platform: number of decimal places used when printing decimals.
package com.garnolor.dqc.commons.util;

public class NumberUtil {

    public static int getDoubleScale() {
        return 15;
    }
}
