// Stand-in for the host platform: the global registry of child steps of hierarchical pages, by path segment.
package com.garnolor.dqc.web.page;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HierarchicalPageRegistry {

    private static final HierarchicalPageRegistry INSTANCE = new HierarchicalPageRegistry();

    private final Map<HierarchicalPageStepBase, Map<String, HierarchicalPageStepBase>> steps = new ConcurrentHashMap<>();

    public static HierarchicalPageRegistry getInstance() {
        return INSTANCE;
    }

    public void addStep(HierarchicalPageStepBase parent, String segment, HierarchicalPageStepBase child) {
        steps.computeIfAbsent(parent, p -> new ConcurrentHashMap<>()).put(segment, child);
    }

    public HierarchicalPageStepBase getStep(HierarchicalPageStepBase parent, String segment) {
        Map<String, HierarchicalPageStepBase> children = steps.get(parent);
        return children == null ? null : children.get(segment);
    }
}
