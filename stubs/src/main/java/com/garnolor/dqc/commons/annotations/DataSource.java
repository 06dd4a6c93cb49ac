// Stand-in for the host platform: marks a property naming a data source (metadata only).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataSource {
}
