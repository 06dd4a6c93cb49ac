// Stand-in for the host platform: order of a property in editors (metadata only).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayPriority {
    int priority();
}
