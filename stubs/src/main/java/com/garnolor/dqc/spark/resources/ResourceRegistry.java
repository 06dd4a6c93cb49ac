// Stand-in for the host platform: the resources of a Spark plan, by id, read before (inputs) or
// written after (outputs) the plan runs.
package com.garnolor.dqc.spark.resources;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceRegistry {

    private final Map<String, ResourceEndPoint> inputs = new LinkedHashMap<>();
    private final Map<String, ResourceEndPoint> outputs = new LinkedHashMap<>();

    public Map<String, ResourceEndPoint> getInputResources() {
        return inputs;
    }

    public Map<String, ResourceEndPoint> getOutputResources() {
        return outputs;
    }

    public static ISparkResource createResource(ResourceEndPoint ep) throws ReflectiveOperationException {
        return ep.getType().getDeclaredConstructor().newInstance();
    }

    /**
     * A resource used by a plan: the class handling it.
     */
    public static class ResourceEndPoint {
        private final Class<? extends ISparkResource> type;

        public ResourceEndPoint(Class<? extends ISparkResource> type) {
            this.type = type;
        }

        public Class<? extends ISparkResource> getType() {
            return type;
        }
    }
}
