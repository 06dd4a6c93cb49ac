// Stand-in for the host platform: expression shown for a configuration bean in editors (metadata only).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayExpression {
    String value();
}
