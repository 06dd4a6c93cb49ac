// Stand-in for the host platform: texts of expression compile errors (expression-messages.properties next to this class).
package com.garnolor.dqc.expressions;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ExpressionMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.garnolor.dqc.expressions.expression-messages");

    public static String getFormattedMessage(String key, Object[] args) {
        String pattern = BUNDLE.containsKey(key) ? BUNDLE.getString(key) : key;
        return MessageFormat.format(pattern, args);
    }
}
