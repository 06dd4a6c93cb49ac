// Stand-in for the host platform: a workflow task context with services from a registry and ${name} task variables.
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EwfTaskExecutionContext implements IEwfTaskExecutionContext {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private final ServiceRegistry services;
    private final Map<String, String> variables;
    private final ILogger logger;

    public EwfTaskExecutionContext(ServiceRegistry services, Map<String, String> variables, ILogger logger) {
        this.services = services;
        this.variables = variables;
        this.logger = logger;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return services.findService(serviceClass);
    }

    @Override
    public String evaluateEwfSemiExpressionToString(String semiExpression, boolean emptyToNull) {
        if (semiExpression == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(semiExpression);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = variables.get(m.group(1).trim());
            if (value == null) {
                throw new EwfRuntimeException("Unknown variable " + m.group(1));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return emptyToNull && sb.length() == 0 ? null : sb.toString();
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }
}
