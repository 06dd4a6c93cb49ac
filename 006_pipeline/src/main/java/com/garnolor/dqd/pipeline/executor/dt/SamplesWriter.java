/*
 * Samples the records of one model into a drill-through writer. writeSamples builds a DqdDtSampler
 * with the requested size and lets it run over the processing for the model, using the writer and
 * the optional progress reporter. It then closes the writer, which makes each instance single use.
 */
package com.garnolor.dqd.pipeline.executor.dt;

import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.dt.DqdDtSampler;

import java.io.IOException;

/**
 * A basic implementation of {@link ISamplesWriter} that samples using {@link DqdDtSampler}.
 * 
 */
public class SamplesWriter implements ISamplesWriter {

    private final IDqdConfiguration.IDqdSourceModel model;
    private final IDqdDrillThroughWriter dtWriter;

    /**
     * The constructor is protected, so code outside the package, other than subclasses, obtains
     * instances through PROVIDER.
     */
    protected SamplesWriter(IDqdConfiguration.IDqdSourceModel model, DqdProcRecordFormat centralFormat, IDqdDrillThroughWriter dtWriter) {
        this.model = model;
        this.dtWriter = dtWriter;
    }

    @Override
    public void writeSamples(IDqdRunnableProcessing processing, int sampleSize, IDqdProcessingReporter progressReporter) throws DqdException {
        try {
            DqdDtSampler sampler = new DqdDtSampler(sampleSize);
            sampler.sample(processing, this.model, this.dtWriter, progressReporter);
        } finally {
            try {
                this.dtWriter.close();
            } catch (IOException e) {
                throw new DqdException(e);
            }
        }
    }

    /**
     * Provider that creates {@link SamplesWriter} instances.
     * 
     */
    public static final ISamplesWriterProvider PROVIDER = new Provider();

    /**
     * Stateless, so the single shared PROVIDER instance serves all calls.
     */
    private static class Provider implements ISamplesWriterProvider {

        @Override
        public ISamplesWriter createSamplesWriter(IDqdConfiguration.IDqdSourceModel model, DqdProcRecordFormat centralFormat, IDqdDrillThroughWriter dtWriter) {
            return new SamplesWriter(model, centralFormat, dtWriter);
        }
    }
}
