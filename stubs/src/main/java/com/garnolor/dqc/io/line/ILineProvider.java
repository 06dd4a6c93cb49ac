// Stand-in for the host platform: a source of text lines split into fields.
package com.garnolor.dqc.io.line;

import java.io.Closeable;
import java.io.IOException;

public interface ILineProvider extends Closeable {

    @Override
    void close() throws IOException;
}
