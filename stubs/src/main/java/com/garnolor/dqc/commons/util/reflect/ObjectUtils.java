// Stand-in for the host platform: null-safe object helpers.
package com.garnolor.dqc.commons.util.reflect;

import java.util.Objects;

public class ObjectUtils {

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static <T> T nvl(T value, T def) {
        return value != null ? value : def;
    }
}
