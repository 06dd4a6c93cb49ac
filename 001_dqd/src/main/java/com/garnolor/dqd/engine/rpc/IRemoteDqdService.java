package com.garnolor.dqd.engine.rpc;

import com.garnolor.dqd.core.DqdTaskStatus;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Remote interface into the DQD engines of a server, looked up through the naming container.
 */
public interface IRemoteDqdService {

    /**
     * Lists the source systems of the engine's current configuration.
     */
    RpcDqdSystemInfo[] listSourceModels(String engineName) throws RemoteException;

    /**
     * Starts processing of a source system; each parameter is a name-value pair. Returns the task id.
     */
    long runProcessing(String engineName, String systemCode, String[][] parameters) throws RemoteException;

    /**
     * Returns the state of a task, or null when the engine does not know the task.
     */
    RpcDqdTaskInfo getProcessingInfo(String engineName, long taskId) throws RemoteException;

    void enable(String engineName) throws RemoteException;

    void disable(String engineName) throws RemoteException;

    void deployNewConfiguration(String engineName) throws RemoteException;

    void deleteProcessing(String engineName, long processingId) throws RemoteException;

    /**
     * Code and name of a source system.
     */
    public static class RpcDqdSystemInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String code;
        private final String name;

        public RpcDqdSystemInfo(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Id, name and status of a processing task.
     */
    public static class RpcDqdTaskInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private final long id;
        private final String name;
        private final DqdTaskStatus status;

        public RpcDqdTaskInfo(long id, String name, DqdTaskStatus status) {
            this.id = id;
            this.name = name;
            this.status = status;
        }

        public DqdTaskStatus getStatus() {
            return status;
        }
    }
}
