package com.garnolor.dqd.pipeline.executor.dt;

import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

/**
 * Captures samples for a single model and can write them out to the given locations.
 * 
 */
public interface ISamplesWriter {
    /**
     * Sample and write all records.
     * When the method finish, the writer cannot be used any more.
     * 
     * @param processing processing
     * @param sampleSize sample size
     * @param progressReporter progress reporter (optional, can be null)
     */
    void writeSamples(IDqdRunnableProcessing processing, int sampleSize, IDqdProcessingReporter progressReporter) throws DqdException;

    /**
     * Provider for creating samples writer.
     * 
     */
    interface ISamplesWriterProvider {
        /**
         * Create samples writer.
         * 
         * @param model the original model (full structure of the model)
         * @param centralFormat format of the central entity (record ID, optional pattern, optional primary key, columns) 
         * @param dtWriter a new drill-through writer
         */
        ISamplesWriter createSamplesWriter(IDqdConfiguration.IDqdSourceModel model, DqdProcRecordFormat centralFormat, IDqdDrillThroughWriter dtWriter);
    }
}
