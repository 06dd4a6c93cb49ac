/*
 * Builds a plan executor provider for the evaluation path on Spark from a plan file and its model
 * parameters. The single factory method resolves the plan through the shared DqdSparkContext and
 * creates the model for a Spark launch. It wraps that model in a SparkPlanModel and hands the same
 * instance to both a SparkRuntimeContext2 and a SparkPlanDriver2. The resulting driver, the Hadoop
 * configuration and the JavaSparkContext go to DqdSparkPlanExecutorProvider. All fields are set
 * once in the constructor and reused for every plan.
 */
package com.garnolor.dqd.spark.engine;

import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.hadoop.plan.DistEnv;
import com.garnolor.dqc.hadoop.plan.PlanInfo;
import com.garnolor.dqc.hadoop.sync.FileSyncTiny;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.IProcessContextSpi;
import com.garnolor.dqc.model.environment.ProcessContextSpiImpl;
import com.garnolor.dqc.spark.ISparkPlanDriver;
import com.garnolor.dqc.spark.ISparkRuntimeContext;
import com.garnolor.dqc.spark.SparkAbortableContext;
import com.garnolor.dqc.spark.SparkDriverContext;
import com.garnolor.dqc.spark.SparkPlanDriver2;
import com.garnolor.dqc.spark.SparkPlanModel;
import com.garnolor.dqc.spark.SparkRuntimeContext2;
import com.garnolor.dqc.tasks.common.spark.ISparkDriverContext;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.spark.engine.process.DqdSparkPlanExecutorProvider;

import java.io.File;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

public class DqdEvalSparkPlanExecutorProviderFactory implements IDqdPlanExecutorProviderFactory {
    private final DistEnv env;
    private final Configuration conf;
    private final SparkConf sparkConf;
    private final JavaSparkContext jsc;
    /**
     * Typed as DqdSparkContext rather than IDqdContext because createPlanExecutorProvider calls
     * resolveFilePath, which that class defines.
     */
    private final DqdSparkContext ctx;

    public DqdEvalSparkPlanExecutorProviderFactory(DistEnv env, Configuration conf, SparkConf sparkConf, JavaSparkContext jsc, DqdSparkContext ctx) {
        this.env = env;
        this.conf = conf;
        this.sparkConf = sparkConf;
        this.ctx = ctx;
        this.jsc = jsc;
    }

    @Override
    public IDqdPlanExecutorProvider createPlanExecutorProvider(String planFile, Map<String, String> modelParams) throws DqdConfigException {
        try {
            IObjectStorageContext osc = ctx.getComponentService(IObjectStorageContext.class);
            IProcessContextSpi pcSpi = new ProcessContextSpiImpl(osc, ctx.getLogger());
            ISparkDriverContext sdc = new SparkDriverContext(sparkConf);
            // The model's PlanInfo takes its file from resolveFile, which DqdSparkContext passes
            // straight to its delegate without applying its own root.
            IModel model = env.createModel(new PlanInfo(planFile, ctx.resolveFile(planFile), modelParams), LaunchType.SPARK);
            SparkPlanModel spm = new SparkPlanModel(model, pcSpi, new SparkAbortableContext());
            // A second PlanInfo for the same plan, built from resolveFilePath so that any roots of
            // nested DqdSparkContext wrappers are joined onto the name; this one feeds the runtime
            // context, not the model.
            PlanInfo pi = new PlanInfo(planFile, new File(ctx.resolveFilePath(planFile)), modelParams, false);
            ISparkRuntimeContext rtmCtx = new SparkRuntimeContext2(pi, spm, conf, FileSyncTiny.class);
            ISparkPlanDriver driver = SparkPlanDriver2.create(sdc, rtmCtx, spm, false);
            return DqdSparkPlanExecutorProvider.create(ctx, driver, conf, jsc);
        } catch (Exception e) {
            throw new DqdConfigException(ctx.getCurrentConfigurationArtifact(), e);
        }
    }
}
