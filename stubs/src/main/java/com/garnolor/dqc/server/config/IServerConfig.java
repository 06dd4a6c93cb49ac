// Stand-in for the host platform: what a server component gets from the server.
package com.garnolor.dqc.server.config;

import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;

public interface IServerConfig {
    ServiceRegistry getServiceRegistry();

    IFileSystem getFileSystem();

    NamingContainer getNamingContainer();
}
