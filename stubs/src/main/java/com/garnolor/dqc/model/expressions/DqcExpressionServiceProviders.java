// Stand-in for the host platform: registry of the services that expression functions use. The default
// is-in-file provider reads the file (one value per line) through the file system of the IProcessContext
// in the expression's execution context; a file that cannot be read contains no value.
package com.garnolor.dqc.model.expressions;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.services.IIsInFileService;
import com.garnolor.dqc.expressions.model.util.services.IIsInFileServiceProvider;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.resources.IResource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DqcExpressionServiceProviders {

    private static final Map<Class<?>, Object> PROVIDERS = new ConcurrentHashMap<>();

    static {
        registerProvider(IIsInFileServiceProvider.class, DqcExpressionServiceProviders::readLines);
    }

    public static <T> void registerProvider(Class<T> type, T provider) {
        PROVIDERS.put(type, provider);
    }

    public static <T> T getProvider(Class<T> type) {
        Object p = PROVIDERS.get(type);
        if (p == null) {
            throw new IllegalStateException("No provider of " + type.getSimpleName() + " registered");
        }
        return type.cast(p);
    }

    private static IIsInFileService readLines(String path, IExpressionExecutionContext ctx) {
        IProcessContext pc = ctx == null ? null : ctx.getAttribute(IProcessContext.class, null);
        if (pc == null) {
            throw new IllegalStateException("isInFile(\"" + path + "\") needs a process context");
        }
        Set<String> lines = new HashSet<>();
        boolean valid;
        try {
            IResource res = pc.getFileSystem().getResource(new Path(path));
            valid = res.isFile();
            if (valid) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(res.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = r.readLine(); line != null; line = r.readLine()) {
                        lines.add(line);
                    }
                }
            }
        } catch (Exception e) {
            valid = false;
        }
        final boolean hasFile = valid;
        return new IIsInFileService() {
            @Override
            public boolean hasValidFile() {
                return hasFile;
            }

            @Override
            public boolean evaluate(Object value) {
                return value != null && lines.contains(value.toString());
            }
        };
    }
}
