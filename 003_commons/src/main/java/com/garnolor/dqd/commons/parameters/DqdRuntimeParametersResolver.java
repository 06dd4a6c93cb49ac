package com.garnolor.dqd.commons.parameters;

import com.garnolor.dqc.commons.runtime.RuntimeProperties;

import java.util.Optional;

/**
 * Resolves DQD runtime parameters, such as parallelism etc.
 */
public class DqdRuntimeParametersResolver {

    /**
     * Gets integer property by first trying to load from runtime properties passed to app. Then
     * tries environment variables and finally returns default value.
     *
     * @param runtimeProperty Name of runtime property
     * @param envVariable Name of environment variable
     * @param defaultValue Default value
     * @return Result
     */
    static int getIntProperty(String runtimeProperty, String envVariable, int defaultValue) {
        // The runtime property wins; the environment value only serves as its default. The
        // environment value is parsed even when the property is set, so a non-numeric value throws
        // NumberFormatException. Inside DqdRuntimeParameters that becomes
        // ExceptionInInitializerError.
        return RuntimeProperties.getIntProperty(runtimeProperty,
            Optional.ofNullable(
                System.getenv(envVariable)
            ).map(Integer::valueOf)
                .orElse(defaultValue)
        );
    }

    /**
     * Gets boolean property by first trying to load from runtime properties passed to app. Then
     * tries environment variables and finally returns default value.
     *
     * @param runtimeProperty Name of runtime property
     * @param envVariable Name of environment variable
     * @param defaultValue Default value
     * @return Result
     */
    static boolean getBooleanProperty(String runtimeProperty, String envVariable,
                                      boolean defaultValue) {
        // Boolean.valueOf returns true only for "true" in any case. Any other environment text
        // gives false instead of falling back to the default.
        return RuntimeProperties.getBooleanProperty(runtimeProperty,
            Optional.ofNullable(
                System.getenv(envVariable)
            ).map(Boolean::valueOf)
                .orElse(defaultValue)
        );
    }

    /**
     * Gets property by first trying to load from runtime properties passed to app. Then
     * tries environment variables and finally returns default value.
     *
     * @param runtimeProperty Name of runtime property
     * @param envVariable Name of environment variable
     * @param defaultValue Default value
     * @return Result
     */
    static String getProperty(String runtimeProperty, String envVariable, String defaultValue) {
        // Any environment value that is set replaces the default, including a blank one.
        return RuntimeProperties.getProperty(runtimeProperty,
            Optional.ofNullable(
                System.getenv(envVariable)
            ).orElse(defaultValue)
        );
    }

}
