// Stand-in for the host platform: a plan loaded on the cluster, from its shared file, with the
// cluster environment's services.
package com.garnolor.dqc.hadoop.plan;

import com.garnolor.dqc.hadoop.fs.ClusterEnvironment;
import com.garnolor.dqc.hadoop.sync.FileSyncContext;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.processor.engine.ProcessorEngine;

public class PlanResource {

    private final PlanInfo planInfo;
    private final IModel model;

    private PlanResource(PlanInfo planInfo, IModel model) {
        this.planInfo = planInfo;
        this.model = model;
    }

    public static PlanResource create(FileSyncContext fsc, ClusterEnvironment cenv, PlanInfo pi) throws Exception {
        IModel model = ProcessorEngine.INSTANCE.createModel(fsc.getLocalFile(pi.getFile()), cenv.getFileSystem(), cenv.getDatabaseSupport(),
                cenv.getAdapterSupport(), cenv.getContributedSupportRegistry(), cenv.getLaunchSupport(), pi.getParams());
        return new PlanResource(pi, model);
    }

    public PlanInfo getPlanInfo() {
        return planInfo;
    }

    public IModel getModel() {
        return model;
    }
}
