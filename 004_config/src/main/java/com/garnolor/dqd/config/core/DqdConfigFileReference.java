package com.garnolor.dqd.config.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method returning a file path that should be treated relative to the directory
 * where the configuration is located.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DqdConfigFileReference {

    /**
     * Denotes whether this is an input or output file,
     * a local helper file or a file referred to by the plan.
     * If not specified, defaults to local.
     * @return type of reference
     */
    UseType value() default UseType.LOCAL;

    // Kind of file the annotated method returns. When no value is given, the annotation uses
    // LOCAL. It is retained at runtime, so it can be read by reflection.
    enum UseType {
        /**
         * Input file like inputs, mapping files etc.
         */
        INPUT,
        /**
         * Output file with resulting data.
         */
        OUTPUT,
        /**
         * Local/helper/temporary file for internal/local use.
         */
        LOCAL,
        /**
         * Plan referred to by the configuration.
         */
        PLAN
    }
}
