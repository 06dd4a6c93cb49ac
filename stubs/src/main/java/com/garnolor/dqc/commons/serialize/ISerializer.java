// Stand-in for the host platform: writes and reads one value to and from a raw stream. A reader
// consumes exactly the bytes the writer produced, so values can follow each other in one stream.
package com.garnolor.dqc.commons.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ISerializer<T> {

    void serialize(T object, OutputStream output) throws IOException;

    T deserialize(InputStream input) throws IOException;
}
