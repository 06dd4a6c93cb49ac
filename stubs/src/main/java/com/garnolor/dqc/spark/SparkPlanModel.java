// Stand-in for the host platform: a loaded plan with what its runs on Spark are given.
package com.garnolor.dqc.spark;

import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.environment.IProcessContextSpi;

public class SparkPlanModel {

    private final IModel model;
    private final IProcessContextSpi spi;

    public SparkPlanModel(IModel model, IProcessContextSpi spi, SparkAbortableContext abortable) {
        this.model = model;
        this.spi = spi;
    }

    public IModel getModel() {
        return model;
    }

    public IProcessContextSpi getProcessContextSpi() {
        return spi;
    }
}
