/*
 * Assigns numeric ids to linkable objects, reusing one id for all objects that share a code. It
 * keeps both directions of the code-to-id mapping for each linker instance.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqd.config.core.IDatamartLinkable;

import java.util.HashMap;
import java.util.Map;

public class IdToCodeLinker {
    /**
     * The counter is static and synchronized, so ids never repeat across linker instances in the
     * same class loader. The first id handed out is 1.
     */
    private static long ID = 0;

    public static synchronized long getNextId() {
        return ++ID;
    }

    private final Map<Long, String> id2code = new HashMap<>();
    private final Map<String, Long> code2id = new HashMap<>();

    public Map<Long, String> getIdToCodeMapping() {
        // Returns the live map, so later ensureId calls show up in it.
        return id2code;
    }

    /**
     * An object that already has an id keeps it and is not recorded in the maps. A known code
     * reuses its id: objects A and B with code "X" both get id 1 if "X" first got 1. A null code
     * gets a fresh id that is never recorded.
     */
    public Long ensureId(IDatamartLinkable obj, String code) {
        Long id = obj.getId();

        if (id != null) {
            return id;
        }

        id = code == null ? null : code2id.get(code);

        if (id == null) {
            id = getNextId();
            if (code != null) {
                id2code.put(id, code);
                code2id.put(code, id);
            }
        }

        obj.setId(id);

        return id;
    }
}
