// Stand-in for the host platform: opens CSV text from a stream for reading; the FAOs only open
// and close it.
package com.garnolor.dqc.io.line;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CSVLineProvider implements ILineProvider {

    private final int bufferSize;
    private BufferedReader reader;

    public CSVLineProvider(int bufferSize, String lineSeparator, String fieldSeparator, String stringQualifier, String qualifierEscape) {
        this.bufferSize = bufferSize;
    }

    public void open(InputStream in, String encoding, boolean skipHeader) throws IOException {
        close();
        reader = new BufferedReader(new InputStreamReader(in, encoding), bufferSize);
        if (skipHeader)
            reader.readLine();
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
