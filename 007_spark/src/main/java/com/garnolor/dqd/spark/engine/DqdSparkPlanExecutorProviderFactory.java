/*
 * Builds a plan executor provider on Spark by locating a plan on the cluster. The plan file is
 * resolved through the context and packaged with the model parameters into a PlanInfo. The
 * file-sync context and cluster environment turn that PlanInfo into a PlanResource, which goes
 * with the Hadoop and Spark configurations to SparkPlanDriver. The driver then goes, together with
 * the JavaSparkContext, to DqdSparkPlanExecutorProvider.
 */
package com.garnolor.dqd.spark.engine;

import com.garnolor.dqc.hadoop.fs.ClusterEnvironment;
import com.garnolor.dqc.hadoop.plan.PlanInfo;
import com.garnolor.dqc.hadoop.plan.PlanResource;
import com.garnolor.dqc.hadoop.sync.FileSyncContext;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.IProcessContextSpi;
import com.garnolor.dqc.model.environment.ProcessContextSpiImpl;
import com.garnolor.dqc.spark.ISparkPlanDriver;
import com.garnolor.dqc.spark.SparkPlanDriver;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.spark.engine.process.DqdSparkPlanExecutorProvider;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

public class DqdSparkPlanExecutorProviderFactory implements IDqdPlanExecutorProviderFactory {
    /**
     * Supplies both the plan resource lookup and the logger for the process context.
     */
    private final ClusterEnvironment cenv;
    private final FileSyncContext fsc;
    private final Configuration conf;
    private final SparkConf sparkConf;
    private final JavaSparkContext jsc;
    private final IDqdContext ctx;

    public DqdSparkPlanExecutorProviderFactory(ClusterEnvironment cenv, FileSyncContext fsc, Configuration conf, SparkConf sparkConf, JavaSparkContext jsc, IDqdContext ctx) {
        this.cenv = cenv;
        this.fsc = fsc;
        this.conf = conf;
        this.sparkConf = sparkConf;
        this.ctx = ctx;
        this.jsc = jsc;
    }

    @Override
    public IDqdPlanExecutorProvider createPlanExecutorProvider(String planFile, Map<String, String> modelParams) throws DqdConfigException {
        try {
            // The process-context SPI given to the driver is backed by object storage from the
            // context and by the cluster environment's logger, not the context's logger.
            IObjectStorageContext osc = ctx.getComponentService(IObjectStorageContext.class);
            PlanInfo pi = new PlanInfo(planFile, ctx.resolveFile(planFile), modelParams);
            PlanResource planResource = PlanResource.create(fsc, cenv, pi);
            IProcessContextSpi pcSpi = new ProcessContextSpiImpl(osc, cenv.getLogger());
            ISparkPlanDriver driver = SparkPlanDriver.create(conf, sparkConf, pcSpi, planResource);
            return DqdSparkPlanExecutorProvider.create(ctx, driver, conf, jsc);
        } catch (Exception e) {
            throw new DqdConfigException(ctx.getCurrentConfigurationArtifact(), e);
        }
    }
}
