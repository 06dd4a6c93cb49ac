// Stand-in for the host platform: this host does not encrypt stored passwords, so a value passes as given.
package com.garnolor.dqc.commons.util.secure;

public final class SymmetricSecureUtils {

    private SymmetricSecureUtils() {
    }

    public static String decryptString(String value) {
        return value;
    }
}
