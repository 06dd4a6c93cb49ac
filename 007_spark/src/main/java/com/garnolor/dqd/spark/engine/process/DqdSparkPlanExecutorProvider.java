/*
 * Holds a plan driver, Hadoop configuration and Spark context, and creates executors that share
 * them. It also exposes the driver's input and output formats. create wraps construction failures
 * in DqdConfigException, tagged with the context's current configuration artifact. A null Spark
 * context is accepted: the formats are still available, but createExecutor refuses.
 */
package com.garnolor.dqd.spark.engine.process;

import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.spark.ISparkPlanDriver;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;
import com.garnolor.dqd.core.IDqdContext;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaSparkContext;

public class DqdSparkPlanExecutorProvider implements IDqdPlanExecutorProvider {

    private final ISparkPlanDriver driver;
    private final Configuration conf;
    private final JavaSparkContext jsc;


    public static DqdSparkPlanExecutorProvider create(IDqdContext ctx, ISparkPlanDriver driver, Configuration conf, JavaSparkContext jsc) throws DqdConfigException {
        try {
            return new DqdSparkPlanExecutorProvider(driver, conf, jsc);
        } catch (Exception ex) {
            // The context is used only to name the configuration artifact in the error.
            throw new DqdConfigException(ctx.getCurrentConfigurationArtifact(), ex);
        }
    }



    private DqdSparkPlanExecutorProvider(ISparkPlanDriver driver, Configuration conf, JavaSparkContext jsc) {
        this.driver = driver;
        this.conf = conf;
        this.jsc = jsc;
    }


    public Map<String, IRecordFormat> getInputFormats() {
        return driver.getInputs();
    }


    public Map<String, IRecordFormat> getOutputFormats() {
        return driver.getOutputs();
    }


    public IDqdPlanExecutor createExecutor() throws DqdException {
        // Without a Spark context an unchecked UnsupportedOperationException is thrown rather than
        // DqdException.
        if (jsc == null) {
            throw new UnsupportedOperationException("The spark plan executor is not available locally while preparing the start-up on cluster.");
        }
        return new DqdSparkPlanExecutor(driver, conf, jsc);
    }

}
