/*
 * Holds drill-through settings read from the preferences bean: a sample size, an optional
 * full-output definition and a flag for plan output. The constructor checks and converts the
 * configuration once. DqdDrillThroughRuntime later reads the values through the getters to decide
 * which steps run.
 */
package com.garnolor.dqd.internal.engine.process.dt;

import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.config.beans.DqdPreferencesBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDrillThrough;

/**
 * DQD drill-through
 */
public class DqdDrillThrough implements IDqdDrillThrough {
    /**
     * Upper bound for sampleSize; together with the non-negative check below, the accepted range
     * is 0 to 100000 inclusive.
     */
    protected static final int MAXIMUM_SAMPLE_SIZE = 100_000;

    private final int sampleSize;
    private final DqdDtFullOuput fullOutput;
    private final boolean planOutputEnabled;

    public DqdDrillThrough (DqdPreferencesBean.DqdDrillThroughBean configBean, IDqdContext context) throws DqdConfigException {
        sampleSize = configBean.getSampleSize();

        // For example, 150000 fails the first check and -1 fails the second. A value of 0 passes
        // both and later turns sampling off in the runtime.
        context.assertTrue(sampleSize <= MAXIMUM_SAMPLE_SIZE, "Maximum sampleSize is {0}, {1} found", MAXIMUM_SAMPLE_SIZE, sampleSize);
        context.assertTrue(sampleSize >= 0, "SampleSize must be non negative, {0} found", sampleSize);

        DqdPreferencesBean.DqdDtFullOutputBean fullOutputBean = configBean.getFullOutput();
        // Without a full-output bean the field stays null. The runtime reads a null from
        // getFullOutput as full output switched off.
        if ( fullOutputBean != null ) {
            fullOutput = new DqdDtFullOuput(fullOutputBean.getOutputDirectory(), fullOutputBean.getFileNamePattern(), context);
        } else {
            fullOutput = null;
        }
        planOutputEnabled = configBean.isEnableOutputPlans();
    }

    /**
     * @return the sampleSize
     */
    @Override
    public int getSampleSize() {
        return sampleSize;
    }

    /**
     * @return the fullOutput
     */
    @Override
    public DqdDtFullOuput getFullOutput() {
        return fullOutput;
    }

    /**
     * @return the planOutputEnabled
     */
    @Override
    public boolean isPlanOutputEnabled() {
        return planOutputEnabled;
    }
}
