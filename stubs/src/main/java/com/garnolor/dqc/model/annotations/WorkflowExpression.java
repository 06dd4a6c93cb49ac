// Stand-in for the host platform: marks a workflow task property holding an expression (metadata only).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WorkflowExpression {
    boolean semiExpression() default false;
}
