// Stand-in for the host platform: small array helpers.
package com.garnolor.dqc.commons.util;

import java.util.Arrays;

public class ArrayUtil {

    public static <T> T[] cloneArray(T[] array) {
        return array == null ? null : array.clone();
    }

    public static String toString(Object[] array) {
        return Arrays.toString(array);
    }
}
