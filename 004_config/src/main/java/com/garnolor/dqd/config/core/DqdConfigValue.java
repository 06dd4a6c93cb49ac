package com.garnolor.dqd.config.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method denoting an evaluable configuration value.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DqdConfigValue {

    /**
     * Whether compare/merge operation should take into account order of entries (for list-like structures).
     * @return if order should be compared and merged (default is true)
     */
    boolean compareOrder() default true;
}
