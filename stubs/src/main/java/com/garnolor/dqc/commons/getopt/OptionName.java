// Stand-in for the host platform: names the command-line option(s) of a bean property; put on the
// getter (or setter), aliases separated by commas, e.g. @OptionName("runtimeConfig,rt").
package com.garnolor.dqc.commons.getopt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OptionName {
    String value();
}
