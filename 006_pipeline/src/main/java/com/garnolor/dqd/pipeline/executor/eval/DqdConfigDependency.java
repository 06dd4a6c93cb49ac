/*
 * Collects the file paths a DQD configuration depends on and sorts them into inputs, outputs and
 * locals. scan parses the configuration XML into a DqdConfigBean and walks its bean tree with
 * BeanTreeWalk. The inner visitor files each annotated property value by its
 * DqdConfigFileReference kind and searches expression configs for is-in-file functors, whose files
 * become locals. Plan files found on the way are then loaded as models through the processor
 * engine, and an ExecutorPlanDependencyCollector gathers their dependencies. scan and the visitor
 * share the three path sets, so the getters return nothing until scan has run.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.fs.FileUtils;
import com.garnolor.dqc.commons.launch.DefaultLaunchSupport;
import com.garnolor.dqc.commons.launch.ILaunchSupport;
import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.expressions.internal.elements.functions.IsInFileFunctorFactory;
import com.garnolor.dqc.expressions.model.util.IExpressionTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.hadoop.plan.DependencyDeploy;
import com.garnolor.dqc.hadoop.plan.ExecutorPlanDependencyCollector;
import com.garnolor.dqc.hadoop.plan.reporting.MappedResourceUtilities;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultFileSystem;
import com.garnolor.dqc.model.internal.modelimpl.RelativeFileSystem;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.processor.engine.InvalidRuntimeConfigException;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.resources.ILocalResource;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.tasks.common.dependency.PlanDependency;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.core.DqdConfigFileReference;
import com.garnolor.dqd.config.core.IDqdExpressionConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.w3c.dom.Element;

/**
 * Scans the DQD configuration ("&hellip;.dqd.xml") for dependent files
 */
public class DqdConfigDependency {


    /**
     * Insertion-ordered sets, so a path reported twice, by two properties or by the visitor and
     * the collector, is kept once at its first position.
     */
    private final Collection<String> inputs = new LinkedHashSet<>();
    private final Collection<String> outputs = new LinkedHashSet<>();
    private final Collection<String> locals = new LinkedHashSet<>();
    /**
     * Used for the database, adapter and contributed support that each plan model is created with.
     */
    private final RuntimeConfiguration supportRuntimeConfiguration;

    /**
     * Handed to DependencyDeploy so the plan dependency collector knows the runtime configuration.
     */
    private final RuntimeConfiguration dependenciesRuntimeConfiguration;

    /**
     * Creates scanner
     * 
     * @param runtimeConfigFile runtime config is used to get DB parameters for model reverse engineer, phase 1
     * @throws com.garnolor.dqc.processor.engine.InvalidRuntimeConfigException invalid runtime config
     */
    public DqdConfigDependency(File runtimeConfigFile) throws InvalidRuntimeConfigException {
        // Reads the one file for each role, so both configurations come from the same source.
        this(RuntimeConfigurationHelper.createFrom(runtimeConfigFile),
                RuntimeConfigurationHelper.createFrom(runtimeConfigFile));
    }

    /**
     * Creates dependency scanner
     *
     * @param supportRuntimeConfiguration    runtime configuration used for DB parameters for model reverse engineer, phase 1
     * @param dependenciesRuntimeConfiguration runtime configuration used for processor engine for dependencies scan
     */
    public DqdConfigDependency(RuntimeConfiguration supportRuntimeConfiguration, RuntimeConfiguration dependenciesRuntimeConfiguration) {
        this.supportRuntimeConfiguration = supportRuntimeConfiguration;
        this.dependenciesRuntimeConfiguration = dependenciesRuntimeConfiguration;
    }

    /**
     * Scans DQD configuration file and plan files for dependencies
     *
     * @param fs file system with configuration artifact root
     * @param configFileName configuration file name ("&hellip;.dqd.xml")
     */
    public void scan(IFileSystem fs, String configFileName) {
        // Any failure, checked or not, leaves as a RuntimeException, and anything the visitor
        // already added to the sets stays there.
        try {

            // read in global config
            DqdConfigBean configBean = new DqdConfigBean();
            // The XML is parsed from a java.io.File, so a configuration that cannot adapt to a
            // local resource ends the scan.
            ILocalResource lr = fs.getResource(new Path(configFileName)).adaptTo(ILocalResource.class);
            if (lr == null)
                throw new IllegalStateException("Cannot adapt " + configFileName + " to local file");
            File configFile = lr.getFile();
            Element el = XmlDomUtil.createRootElement(configFile);
            BeanUtil.setUpBean(configBean, el);

            // runtime config, filesystem
            IDatabaseSupport dbSupport = RuntimeConfigurationHelper.createDatabaseSupport(supportRuntimeConfiguration);
            IAdapterSupport adapterSupport = RuntimeConfigurationHelper.createAdapterSupport(supportRuntimeConfiguration);
            IContributedSupportRegistry contributedSupport = RuntimeConfigurationHelper.createContributedSupportRegistry(supportRuntimeConfiguration);
            // fs is replaced by a RelativeFileSystem over the configuration's parent folder before
            // the visitor is built, so the visitor and every createModel call resolve paths
            // through it.
            fs = new RelativeFileSystem(fs, configFile.getParentFile());

            // prepare and run visitor
            TheDependencyVisitor visitor = new TheDependencyVisitor(fs);
            // The walk must finish first: it fills inputs, outputs and locals directly and
            // collects the plans the loop below loads.
            BeanTreeWalk.walk(configBean, visitor);

            // process each plan file
            PlanDependency planDep = new PlanDependency();
            ExecutorPlanDependencyCollector collector = new ExecutorPlanDependencyCollector();
            // Registers the dependencies runtime configuration with the collector before any plan
            // is processed.
            new DependencyDeploy(collector).addRuntimeConfig(dependenciesRuntimeConfiguration);

            ProcessorEngine pe = ProcessorEngine.INSTANCE;
            DefaultLaunchSupport support = new DefaultLaunchSupport();
            // plans is a HashSet, so the plans are loaded in no fixed order, and a plan referenced
            // twice is loaded once if its resources are equal.
            for (ILocalResource planResource : visitor.plans) {
                IModel model = pe.createModel(planResource.getFile(), fs, dbSupport, adapterSupport, contributedSupport, (ILaunchSupport) support, null);
                planDep.collectDependencies(collector, model);
            }

            // add files - global config is local too
            addFiles(Collections.singletonList(lr), locals);
            // plans
            addFiles(visitor.plans, locals);
            // plan dependencies
            locals.addAll(collector.getLocals());
            // Collector results are appended after the visitor's own entries, so a path found by
            // both keeps the visitor's position.
            inputs.addAll(collector.getInputs());
            outputs.addAll(collector.getOutputs());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts each resource to its client path and normalizes it, the same form the visitor
     * stores, so the sets can merge equal paths.
     */
    private void addFiles(Collection<ILocalResource> from, Collection<String> to) {
        from.forEach(f -> to.add(FileUtils.normalizePath(MappedResourceUtilities.getClientPath(f))));
    }

    /**
     * Returns input info; paths in different configuration objects are compacted
     * 
     * @return each string is a path with placeholders
     */
    public Collection<String> getInputs() {
        // Returns the live set, not a copy, and later scans add to it.
        return inputs;
    }

    /**
     * Returns output info; paths in different configuration objects are compacted
     * 
     * @return each string is a path with placeholders
     */
    public Collection<String> getOutputs() {
        return outputs;
    }

    /**
     * Returns locals info; paths in different configuration objects are compacted
     * 
     * @return each string is a path with placeholders
     */
    public Collection<String> getLocals() {
        return locals;
    }

    private static IFileSystem createFileSystem(RuntimeConfiguration runtimeConfiguration, File root) {
        return new DefaultFileSystem(new File[]{root}, runtimeConfiguration.getPathVariables(), RuntimeConfigurationHelper.createContributedSupportRegistry(runtimeConfiguration));
    }

    /**
     * Visits all property values and creates inputs/outputs/locals
     */
    private class TheDependencyVisitor implements BeanTreeWalk.PropertyVisitor {

        /** Visitor for expressions */
        private final IExpressionTreeVisitor expressionTreeVisitor = new IExpressionTreeVisitor() {
            // Reacts only to is-in-file functor nodes: their file name is resolved through the
            // visitor's file system, and a name that is not local or fails to resolve is skipped
            // without error.
            public void visitPreorder(IGeneralExpression expression) {
                if (expression instanceof IsInFileFunctorFactory.IsInFileFunctor) {
                    String file = ((IsInFileFunctorFactory.IsInFileFunctor) expression).getFileName();
                    try {
                        IResource res = fs.getResource(new Path(file));
                        ILocalResource lr = res.adaptTo(ILocalResource.class);
                        if (lr != null) {
                            locals.add(FileUtils.normalizePath(MappedResourceUtilities.getClientPath(lr)));
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            public void visitPostorder(IGeneralExpression expression) {
            }
        };

        /** Discovered plans */
        private final Collection<ILocalResource> plans = new HashSet<>();
        /**
         * The relative file system that scan passes in; all property values and functor file names
         * resolve against it.
         */
        private final IFileSystem fs;

        protected TheDependencyVisitor(IFileSystem fs) {
            this.fs = fs;
        }

        @Override
        public void visitPre(Object val, PropertyDescriptor pd) throws Exception {
            // fast skip for null
            if (val == null)
                return;

            // Expression configs are searched only through their expressions, and their own
            // annotation is not checked; BeanTreeWalk still descends into their properties
            // afterwards.
            if (val instanceof IDqdExpressionConfig) {
                visitExpressionConfig((IDqdExpressionConfig) val);
                return;
            }

            // only properties annotated as file references are considered
            DqdConfigFileReference annFile = pd.getAnnotation(DqdConfigFileReference.class);

            // Properties without the annotation add nothing, but their values are still walked, so
            // nested annotated properties are found.
            if (annFile == null)
                return;

            // The value's toString is taken as the path; for an array property this runs once per
            // element, so each element becomes its own entry.
            ILocalResource lr = fs.getResource(new Path(val.toString())).adaptTo(ILocalResource.class);
            if (lr == null)
                return;
            String path = FileUtils.normalizePath(MappedResourceUtilities.getClientPath(lr));
            // Plans are kept as resources because their files are loaded as models later; the
            // other kinds are stored at once as normalized client paths.
            switch (annFile.value()) {
                case INPUT:
                    inputs.add(path);
                    break;
                case OUTPUT:
                    outputs.add(path);
                    break;
                case LOCAL:
                    locals.add(path);
                    break;
                case PLAN:
                    plans.add(lr);
                    break;
                default:
                    // do nothing
                    break;
            }
        }

        @Override
        public void visitPost(Object val, PropertyDescriptor pd) throws Exception {
        }

        /**
         * Gathers the config's expression trees first, then runs the functor visitor over each
         * tree.
         */
        private void visitExpressionConfig(IDqdExpressionConfig cfg) {
            Collection<IGeneralExpression> expressions = new ArrayList<>();
            cfg.collectExpressions(expressions);
            for (IGeneralExpression exp : expressions) {
                exp.acceptVisitor(expressionTreeVisitor);
            }
        }
    }
}
