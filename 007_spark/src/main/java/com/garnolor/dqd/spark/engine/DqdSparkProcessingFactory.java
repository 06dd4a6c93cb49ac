/*
 * Implements the system-processing factory for Spark from a Spark configuration, a Hadoop
 * configuration and a set of classpath files held in fields. createSystemProcessing delegates to
 * createSysProc and converts any exception into a DqdConfigException with the message "unable to
 * create processing". createSysProc reads the runtime configuration from the context's file-based
 * provider, then creates a file-sync context, a cluster environment for a Spark launch and a
 * drill-through runtime. It then throws UnsupportedOperationException, so no processing object is
 * returned.
 */
package com.garnolor.dqd.spark.engine;

import com.garnolor.dqc.commons.launch.DefaultLaunchSupport;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.hadoop.fs.ClusterEnvironment;
import com.garnolor.dqc.hadoop.sync.FileSyncContext;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdFileBasedRuntimeConfigProvider;
import com.garnolor.dqd.core.IDqdProcessingFactory;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimePreferences;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;
import com.garnolor.dqd.spark.engine.process.dt.DqdSparkDrillThroughRuntime;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

public class DqdSparkProcessingFactory implements IDqdProcessingFactory {
    private SparkConf sparkConf;
    private Configuration conf;
    private Collection<File> cp;
    
    public DqdSparkProcessingFactory(SparkConf sparkConf, Configuration conf, Collection<File> cp) {
        this.sparkConf = sparkConf;
        this.conf = conf;
        this.cp = cp;
    }

    @Override
    public IDqdRunnableProcessing createSystemProcessing(IDqdContext context, IDqdConfiguration.IDqdSystem system, Map<String, String> parameters, DqdDatamart datamart, IDqdDrillThrough drillThrough, IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider dateProvider, IDqdRuntimePreferences preferences) throws DqdConfigException {
        try {
            // createSysProc either fails in an earlier step or throws
            // UnsupportedOperationException at its end, so every call ends in this catch and
            // callers receive a DqdConfigException carrying that exception as its cause.
            return createSysProc(context, system, parameters, datamart, drillThrough, dateProvider, preferences);
        } catch (Exception e) {
            throw new DqdConfigException(context.getCurrentConfigurationArtifact(), "unable to create processing", e);
        }
    }
    
    private IDqdRunnableProcessing createSysProc(IDqdContext context, IDqdConfiguration.IDqdSystem system, Map<String, String> parameters, DqdDatamart datamart, IDqdDrillThrough drillThrough, IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider dateProvider, IDqdRuntimePreferences preferences) throws Exception {
        // The runtime configuration comes from the context's file-based provider and is passed on
        // to the cluster environment.
        IDqdFileBasedRuntimeConfigProvider runtimeConfigProvider = context.getComponentService(IDqdFileBasedRuntimeConfigProvider.class);
        RuntimeConfiguration rtc = runtimeConfigProvider.getConfiguration();
        // This one file-sync context fills both FileSyncContext arguments of
        // ClusterEnvironment.create and is also given to the drill-through runtime.
        FileSyncContext fsc = FileSyncContext.create(conf, "_sh_");
        ClusterEnvironment.create(conf, fsc, fsc, rtc, new DefaultLaunchSupport(LaunchType.SPARK, true), context.getLogger());
        
        new DqdSparkDrillThroughRuntime(drillThrough, fsc);

        throw new UnsupportedOperationException("This way of starting dqd on spark is no longer supported.");
    }
    
    private void shareJars(JavaSparkContext jsc) throws IOException {
        FileSyncContext fsc = FileSyncContext.create(conf, "_cp_");
        for (File f: cp) {
            fsc.addShare(f);
        }
        for (Path jar: fsc.copyToShared()) {
            jsc.addJar(jar.toString());
        }
    }
}
