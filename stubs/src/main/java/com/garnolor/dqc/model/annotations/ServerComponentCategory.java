// Stand-in for the host platform: category of a server component (metadata only).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServerComponentCategory {
    String value();
}
