// Stand-in for the host platform: marks a workflow task configuration class (metadata only).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WorkflowTask {
    String largeIcon() default "";

    WorkflowTaskCategory category();

    boolean needsServer() default false;
}
