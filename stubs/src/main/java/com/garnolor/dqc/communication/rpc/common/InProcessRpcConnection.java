// Stand-in for the host platform: an RPC connection to a server in this JVM, answered from its naming container.
package com.garnolor.dqc.communication.rpc.common;

import com.garnolor.dqc.server.config.NamingContainer;

public class InProcessRpcConnection implements IRpcConnection {

    private final NamingContainer namingContainer;

    public InProcessRpcConnection(NamingContainer namingContainer) {
        this.namingContainer = namingContainer;
    }

    @Override
    public <T> T lookup(Class<T> serviceInterface) {
        return namingContainer.lookup(serviceInterface);
    }
}
