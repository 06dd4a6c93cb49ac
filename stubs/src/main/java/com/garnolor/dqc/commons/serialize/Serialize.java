// Stand-in for the host platform: plain int written as four big-endian bytes.
package com.garnolor.dqc.commons.serialize;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Serialize {

    public static void serializeInt(int value, OutputStream output) throws IOException {
        new DataOutputStream(output).writeInt(value);
    }

    public static int deserializeInt(InputStream input) throws IOException {
        return new DataInputStream(input).readInt();
    }
}
