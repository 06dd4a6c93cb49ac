// Stand-in for the host platform: builds table lookups from lookup files - UTF-8 text, one value
// per line (blank lines skipped), the row being the index of the value's first line.
package com.garnolor.dqc.tasks.common.abp.lookups;

import com.garnolor.dqc.io.storage.IBufferProvider;
import com.garnolor.dqc.model.environment.IProcessContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LookupFactory {

    private LookupFactory() {
    }

    public static TableLookup createTableLookup(IBufferProvider buf, IProcessContext pc) throws IOException {
        return createTableLookup(buf, false, pc);
    }

    /**
     * @param mapped the buffer is a memory-mapped file (read the same way here)
     */
    public static TableLookup createTableLookup(IBufferProvider buf, boolean mapped, IProcessContext pc) throws IOException {
        ByteBuffer bb = buf.getBuffer().duplicate();
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        Map<String, Integer> index = new HashMap<>();
        int row = 0;
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.isBlank())
                index.putIfAbsent(line, row++);
        }
        return new TableLookup(index);
    }
}
