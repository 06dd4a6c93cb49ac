// Stand-in for the host platform: the path under which the client machine knows a resource; here
// every resource is a file of this machine, known by its absolute path.
package com.garnolor.dqc.hadoop.plan.reporting;

import com.garnolor.dqc.resources.ILocalResource;

public class MappedResourceUtilities {

    public static String getClientPath(ILocalResource resource) {
        return resource.getFile().getAbsolutePath();
    }
}
