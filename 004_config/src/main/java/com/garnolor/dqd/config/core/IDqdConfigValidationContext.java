/*
 * Contract for collecting configuration validation errors. Validate methods record an error under
 * the context's path when their check fails, and child contexts extend that path. hasErrors and
 * getErrors report what was collected, and the context also supplies component services and the
 * config file name.
 */
package com.garnolor.dqd.config.core;

import java.util.List;

public interface IDqdConfigValidationContext {

    <T> T getComponentService(Class<T> serviceClass);

    String getConfigFileName();

    void validateNotNull(Object o, String code, String message, Object... args);
    void validateNull(Object o, String code, String message, Object... args);
    void validateNotEmpty(String s, String code, String message, Object... args);

    void validateIsTrue(boolean b, String code, String message, Object... args);
    void validateIsFalse(boolean b, String code, String message, Object... args);

    void addValidationError(String code, String message, Object... args);
    boolean hasErrors();
    List<ConfigValidationError> getErrors();

    IDqdConfigValidationContext createChildValidationContext(String name);
    IDqdConfigValidationContext createChildValidationContext(String context, String code);

}
