// Stand-in for the host platform: base of launch models. A runtime is picked from class names: the
// first class that loads, is of the asked type and takes the model in its constructor.
package com.garnolor.dqc.executor;

import com.garnolor.dqc.commons.util.collections.IConfigStore;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.hadoop.runner.ILaunchModel;

import java.io.IOException;
import java.lang.reflect.Constructor;

public abstract class LaunchModelBase implements ILaunchModel {

    protected abstract Object createRuntimeImpl(Class<?> type);

    protected abstract void save(IConfigStore conf) throws ReflectionException, IOException;

    @Override
    public <T> T createRuntime(Class<T> type) {
        return type.cast(createRuntimeImpl(type));
    }

    protected Object selectRuntime(Class<?> type, String[] classNames) {
        for (String name : classNames) {
            Class<?> c;
            try {
                c = Class.forName(name, false, getClass().getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (!type.isAssignableFrom(c))
                continue;
            for (Constructor<?> ctor : c.getConstructors()) {
                if (ctor.getParameterCount() == 1 && ctor.getParameterTypes()[0].isInstance(this)) {
                    try {
                        return ctor.newInstance(this);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create runtime " + name, e);
                    }
                }
            }
        }
        return null;
    }
}
