// Stand-in for the host platform: argument/state checks throwing IllegalStateException.
package com.garnolor.dqc.commons.util;

public class AssertUtil {

    public static void assertNotNull(Object value, String message) {
        assertTrue(value != null, message);
    }

    public static void assertNull(Object value, String message) {
        assertTrue(value == null, message);
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
