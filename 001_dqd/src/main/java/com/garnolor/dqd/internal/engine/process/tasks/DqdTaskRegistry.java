/*
 * Singleton registry that maps each task configuration class to the provider able to build a task
 * from it. The CSV writer provider is registered when the class is loaded, and other providers can
 * be added with registerTask or safeRegisterTask. createTasks turns a list of configurations into
 * tasks in the same order. For each configuration it finds the provider by the configuration's
 * exact class, checks that the provider accepts the requested processing type, and lets it create
 * the task.
 */
package com.garnolor.dqd.internal.engine.process.tasks;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.tasks.IDqdTaskConfig;
import com.garnolor.dqd.core.IDqdContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DqdTaskRegistry {
    public static final DqdTaskRegistry INSTANCE = new DqdTaskRegistry();
    static {
        INSTANCE.registerTask(new DqdCsvWriterTask.Provider());
    }

    /**
     * Key is the class a provider reports from getConfigType; each class holds at most one
     * provider.
     */
    private final Map<Class<? extends IDqdTaskConfig>, IConfigAwareTaskProvider> map = new HashMap<>();

    private DqdTaskRegistry() {
    }

    public void registerTask(IConfigAwareTaskProvider<? extends IDqdTaskConfig, ? extends IDqdProcessingTask<? extends IDqdProcessing>, ?> taskProvider) {
        Class<? extends IDqdTaskConfig> configType = taskProvider.getConfigType();
        // Duplicate registration fails instead of replacing the existing provider.
        if (this.map.containsKey(configType)) {
            throw new IllegalStateException("Task is already registered for the given configuration type: " + configType.getName());
        }
        map.put(configType, taskProvider);
    }

    public void safeRegisterTask(IConfigAwareTaskProvider<? extends IDqdTaskConfig, ? extends IDqdProcessingTask<? extends IDqdProcessing>, ?> taskProvider) {
        // Skips providers whose configuration type is already taken, even by a different provider
        // instance.
        if (!isTaskRegistered(taskProvider)) {
            registerTask(taskProvider);
        }
    }

    public boolean isTaskRegistered(IConfigAwareTaskProvider<? extends IDqdTaskConfig, ? extends IDqdProcessingTask<? extends IDqdProcessing>, ?> taskProvider) {
        return map.containsKey(taskProvider.getConfigType());
    }

    public <C extends IDqdTaskConfig,T extends IConfigAwareTaskProvider<C, ? extends IDqdProcessingTask<? extends IDqdProcessing>, ?>> T getTaskProvider(Class<C> taskConfigType) {
        // Fails when no provider is registered for the type; the cast that follows is unchecked,
        // so the caller's T must match the stored provider.
        AssertUtil.assertTrue(this.map.containsKey(taskConfigType), "Required task not found");
        return (T)this.map.get(taskConfigType);
    }

    public <C extends IDqdTaskConfig,D,T extends IDqdProcessingTask<? extends IDqdProcessing>> List<T> createTasks(
            List<C> taskConfigs, D setupData, IDqdContext ctx, Class<? extends IDqdProcessing> reqProcessingType, DqdProcServices services) throws DqdConfigException {
            List<T> tasks = new ArrayList<>();
            for (C tc : taskConfigs) {
                // Looks up by the runtime class of each configuration, so a subclass of a
                // registered configuration type needs its own registration.
                IConfigAwareTaskProvider<C, T, Object> tp = INSTANCE.getTaskProvider((Class)tc.getClass());
                // A provider that rejects the requested processing type aborts the whole call, and
                // no tasks are returned.
                if (!tp.supportsProcessing(reqProcessingType)) {
                    throw new IllegalStateException("Invalid processing for task " + tp.getClass().getName());
                }

                tasks.add(tp.createTask(tc, setupData, ctx, services));
            }
            // An empty configuration list yields an empty task list.
            return tasks;
        }
    }
