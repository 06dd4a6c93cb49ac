// Stand-in for the host platform: message key of an element's display name (metadata only).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayName {
    String value();
}
