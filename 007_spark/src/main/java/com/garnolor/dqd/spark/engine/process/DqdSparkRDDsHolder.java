/*
 * Contract for storing and retrieving one JavaRDD of processing records per model entity.
 */
package com.garnolor.dqd.spark.engine.process;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.config.model.DqdModelEntity;

import org.apache.spark.api.java.JavaRDD;

public interface DqdSparkRDDsHolder {

    public JavaRDD<IDqdProcRecord> getRdd(DqdModelEntity entity);
    public void putRdd(DqdModelEntity entity, JavaRDD<IDqdProcRecord> rdd);

}
