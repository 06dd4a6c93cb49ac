/*
 * Contract for looking up the processing record format of a model entity.
 */
package com.garnolor.dqd.spark.engine.process;

import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdModelEntity;

public interface DqdSparkRecordFormatsHolder {

    public DqdProcRecordFormat getRecordFormat(DqdModelEntity entity);

}
