// Stand-in for the host platform: category of a workflow task (metadata only).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WorkflowTaskCategory {
    String value();
}
