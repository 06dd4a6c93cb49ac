/*
 * Wraps an RDD of processing records together with their record format, so the engine can use it
 * as a record holder. setRdd installs a new RDD and clears the cached count. createReader returns
 * an iterable that reads the current RDD each time it is iterated. getRecordCount caches the RDD
 * and counts it once, then reuses that count until the next setRdd.
 */
package com.garnolor.dqd.spark.engine.process;

import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddB;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;

import java.util.Collections;
import java.util.Iterator;

/**
 * {@link IDqdRecordHolder} representing RDD of {@link IDqdProcRecord}s.
 */
public class DqdRddHolder implements IDqdRecordHolder {

    private final DqdProcRecordFormat format;
    /**
     * Stays null until setRdd is called; the reader and getRecordCount treat null as zero records.
     */
    private IRddB<IDqdProcRecord> rdd = null;


    /**
     * Create new {@link DqdRddHolder}
     * @param format record format
     */
    public DqdRddHolder(DqdProcRecordFormat format) {
        this.format = format;
    }


    public DqdProcRecordFormat getFormat() {
        return format;
    }


    /**
     * @return Record RDD
     */
    public IRdd<IDqdProcRecord> getRdd() {
        return rdd;
    }


    /**
     * Sets RDD of records. Invalidates previous state of holder!
     * @param rdd                                   the RDD
     */
    public void setRdd(IRdd<IDqdProcRecord> rdd) {
        // The cast requires the argument to implement IRddB, otherwise a ClassCastException is
        // thrown. Resetting cachedCount makes the next getRecordCount count the new RDD instead of
        // returning the old total.
        this.rdd = (IRddB<IDqdProcRecord>) rdd;
        this.cachedCount = -1;
    }


    public Iterable<IDqdProcRecord> createReader() throws DqdException {

        Iterable<IDqdProcRecord> it = new Iterable<IDqdProcRecord>() {

            @Override
            public Iterator<IDqdProcRecord> iterator() {
                // The rdd field is read when iterator() is called, not when createReader runs, so
                // a reader created before setRdd sees the RDD set later.
                return rdd == null
                ? Collections.emptyIterator()
                : rdd.toLocalIterator();
            }

        };
        return it;
    }


    public IDqdRecordHolder.IDqdRecordWriter createWriter() throws DqdException {
        throw new IllegalStateException("not implemented for RDD holder");
    }


    /**
     * -1 means the current rdd has not been counted yet; any value of zero or more is its record
     * count.
     */
    private long cachedCount = -1;


    public long getRecordCount() {
        if (rdd == null)  {
            return 0;
        }
        if (cachedCount < 0) {
            // Caching before counting keeps the computed data for later actions on the same RDD
            // instead of recomputing it.
            rdd.cache();
            cachedCount = rdd.count();
        }
        return cachedCount;
    }

}
