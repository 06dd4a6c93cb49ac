// Stand-in for the host platform: marks a server component class (metadata only).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServerComponent {
    ServerComponentCategory category();

    int order() default 0;
}
