/*
 * Holds one configuration validation failure: the dotted path of the failing element, a short
 * error code, and a MessageFormat pattern with its arguments, which toString joins into one line.
 */
package com.garnolor.dqd.config.core;

import java.text.MessageFormat;

public class ConfigValidationError {

    private final String path;
    private final String code;
    private final String message;
    private final Object[] messageArgs;

    public ConfigValidationError(String path, String code, String message, Object[] messageArgs) {
        this.path = path;
        this.code = code;
        this.message = message;
        this.messageArgs = messageArgs;
    }

    public String getPath() {
        return path;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object[] getMessageArgs() {
        return messageArgs;
    }

    @Override
    public String toString() {
        // For path "results[A]", code "duplicate", pattern "Duplicate result {0}" and argument A,
        // this gives "results[A].duplicate Duplicate result A". At the root path "" the result
        // starts with ".code".
        return this.path + "." + this.code + " " + MessageFormat.format(message, messageArgs);
    }
}
