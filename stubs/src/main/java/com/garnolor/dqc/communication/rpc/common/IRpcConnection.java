// Stand-in for the host platform: a connection to the server; services are looked up by interface.
package com.garnolor.dqc.communication.rpc.common;

public interface IRpcConnection {

    <T> T lookup(Class<T> serviceInterface);
}
