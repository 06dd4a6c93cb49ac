// Stand-in for the host platform: marks file properties whose resource protocol is disabled (metadata only).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisableProtocol {
    boolean resource() default false;
}
