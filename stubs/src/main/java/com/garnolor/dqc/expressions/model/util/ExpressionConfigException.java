// Stand-in for the host platform: an expression that cannot be compiled; key and arguments are formatted by ExpressionMessages.
package com.garnolor.dqc.expressions.model.util;

import com.garnolor.dqc.expressions.ExpressionMessages;

public class ExpressionConfigException extends Exception {
    private final String key;
    private final Object[] args;

    public ExpressionConfigException(String key, Object... args) {
        super(ExpressionMessages.getFormattedMessage(key, args));
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }
}
