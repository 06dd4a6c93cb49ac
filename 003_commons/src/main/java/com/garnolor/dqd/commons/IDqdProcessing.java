/*
 * Supplies per-entity processing pieces: the record format for a model entity, and a hasher over
 * records with Object keys that is built with the given serializer.
 */
package com.garnolor.dqd.commons;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdModelEntity;

public interface IDqdProcessing {
    DqdProcRecordFormat getRecordFormat(DqdModelEntity entity);

    IDqdHasher<Object, IDqdProcRecord> createHasher(DqdModelEntity e, ISerializer serializer) throws DqdException;
}
