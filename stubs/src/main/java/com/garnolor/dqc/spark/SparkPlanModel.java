package com.garnolor.dqc.spark;

import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.environment.IProcessContextSpi;

/**
 * Stand-in for the host platform: a loaded plan with what its runs on Spark are given.
 */
public class SparkPlanModel {

    private final IModel model;
    private final IProcessContextSpi spi;
    private final SparkAbortableContext abortable;

    public SparkPlanModel(IModel model, IProcessContextSpi spi, SparkAbortableContext abortable) {
        this.model = model;
        this.spi = spi;
        this.abortable = abortable;
    }

    public IModel getModel() {
        return model;
    }

    public IProcessContextSpi getProcessContextSpi() {
        return spi;
    }

    public SparkAbortableContext getAbortableContext() {
        return abortable;
    }
}
