// Stand-in for the host platform: a record of a plan that carries the record it came from outside.
package com.garnolor.dqc.tasks.common.usersteps;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IComponentRecord extends IRecord {
    IRecord getOuterRecord();
}
