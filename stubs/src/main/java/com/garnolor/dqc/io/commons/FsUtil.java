// Stand-in for the host platform: closes a stream, ignoring null and failures.
package com.garnolor.dqc.io.commons;

import java.io.Closeable;
import java.io.IOException;

public class FsUtil {

    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
