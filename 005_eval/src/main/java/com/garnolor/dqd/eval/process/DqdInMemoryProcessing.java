/*
 * Supplies record formats and hashers for processing held in memory. Formats come from the map
 * given at construction. Every hasher is a new DqdInMemoryHasher tied to the shared disposable
 * holder.
 */
package com.garnolor.dqd.eval.process;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqd.commons.IDqdHasher;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.commons.io.DqdInMemoryHasher;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdModelEntity;

import java.util.Map;

public class DqdInMemoryProcessing implements IDqdProcessing {

    private final DisposableHolder disposableHolder;

    private final Map<DqdModelEntity, DqdProcRecordFormat> formats;

    public DqdInMemoryProcessing(DisposableHolder disposableHolder, Map<DqdModelEntity, DqdProcRecordFormat> formats) {
        this.disposableHolder = disposableHolder;
        this.formats = formats;
    }

    @Override
    public DqdProcRecordFormat getRecordFormat(DqdModelEntity entity) {
        // An entity that is absent from the map yields null.
        return this.formats.get(entity);
    }

    @Override
    public IDqdHasher<Object, IDqdProcRecord> createHasher(DqdModelEntity entity, ISerializer keySerializer) throws DqdException {
        // The entity and key serializer are not used. The raw cast adapts the hasher to the
        // generic type the interface expects.
        return (IDqdHasher) new DqdInMemoryHasher(this.disposableHolder);
    }
}
