/*
 * Command-line entry for evaluation. The launch framework asks for an options bean and then a
 * launch model built from the parsed options and the remaining raw arguments.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.util.collections.PropertiesFile;
import com.garnolor.dqc.executor.GatewayMainLaunch;
import com.garnolor.dqc.hadoop.runner.ILaunchModel;

public class GatewayMainLaunchDqdEval extends GatewayMainLaunch<GatewayMainLaunchDqdEvalOptions> {

    @Override
    protected GatewayMainLaunchDqdEvalOptions createOptionsBean() {
        return new GatewayMainLaunchDqdEvalOptions();
    }

    @Override
    protected ILaunchModel createModel(PropertiesFile props, GatewayMainLaunchDqdEvalOptions opts, String[] args) throws Exception {
        // The DQD config, runtime config, optional system code and raw argument array are passed
        // unchanged to DqdEvalLaunchModel.
        return new DqdEvalLaunchModel(opts.getDqdConfig(), opts.getRuntimeConfig(), opts.getSystem(), args);
    }
}
