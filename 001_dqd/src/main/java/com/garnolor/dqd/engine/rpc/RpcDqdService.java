/*
 * Exposes a set of DQD engines to remote callers. Every public method first resolves the named
 * engine through getEngine, which turns an unknown name into a RemoteException. It then delegates
 * to that engine and converts the results into plain RPC values: system info arrays, task ids and
 * task info. Engine-side DqdException failures are rethrown as RemoteException. In runProcessing,
 * deployNewConfiguration and deleteProcessing they are first logged as fatal, while enable and
 * disable pass on only the message. The only state is the engine set and logger fixed at
 * construction.
 */
package com.garnolor.dqd.engine.rpc;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.ConfigValidationError;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.DqdEngineStateCode;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdEngineSet;
import com.garnolor.dqd.core.IDqdExecutor;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remote interface into DQD engine.
 */
public class RpcDqdService implements IRemoteDqdService {
    /**
     * Engines are looked up here by name on every call; nothing is cached in this class between
     * calls.
     */
    private final IDqdEngineSet engineSet;
    private final ILogger logger;

/**
 * Creates remote interface into specified engine set.
 */
    public RpcDqdService(IDqdEngineSet engineSet, ILogger logger) {
        this.engineSet = engineSet;
        this.logger = logger;
    }

/**
 * Returns engine with specified name. 
 * @throws RemoteException if no such engine is known
 */
    private IDqdEngine getEngine(String name) throws RemoteException {
        // Null from the set means the name is unknown; it is reported as a RemoteException, so
        // remote clients get a message naming the engine instead of a null result.
        IDqdEngine engine = engineSet.getEngineByName(name);
        if (engine == null)
            throw new RemoteException("There is no DQD engine named " + name);
        else
            return engine;
    }

    /** 
     * @see com.garnolor.dqd.engine.rpc.IRemoteDqdService#listSourceModels(java.lang.String)
     */
    @Override
    public RpcDqdSystemInfo[] listSourceModels(String engineName) throws RemoteException {
        IDqdEngine engine = getEngine(engineName);

        List<RpcDqdSystemInfo> systems = new ArrayList<RpcDqdSystemInfo>();
        // One entry per system of the engine's current configuration, in the order getSystems
        // yields them; an engine with no systems gives an empty array, not null.
        for (IDqdConfiguration.IDqdSystem system : engine.getCurrentConfiguration().getSystems()) {
            systems.add(new RpcDqdSystemInfo(system.getCode(), system.getName()));
        }

        return systems.toArray(new RpcDqdSystemInfo[systems.size()]);
    }

    /** 
     * @see com.garnolor.dqd.engine.rpc.IRemoteDqdService#runProcessing(java.lang.String, java.lang.String, java.lang.String[][])
     */
    @Override
    public long runProcessing(String engineName, String systemCode, String[][] parameters) throws RemoteException {
        try {
            IDqdEngine engine = getEngine(engineName);
            Map<String, String> paramMap = new HashMap<String, String>();
            // Each row is read as a name at index 0 and a value at index 1; a repeated name keeps
            // the value of its last row, because HashMap.put replaces the earlier entry.
            for (String[] param : parameters)
                paramMap.put(param[0], param[1]);

            // The system code is resolved in the configuration current at the moment of the call,
            // and the returned handle's id is what callers later pass to getProcessingInfo or
            // deleteProcessing.
            IDqdConfiguration.IDqdSystem system = engine.getCurrentConfiguration().getSystemByCode(systemCode);
            IDqdExecutor.IDqdTaskHandle taskHandle = engine.run(system, paramMap);
            return taskHandle.getId();
        } catch (DqdException e) {
            logger.fatal("Cannot process source system '" + systemCode + "': " + e.getMessage(), e);
            throw new RemoteException("Cannot process source system '" + systemCode + "': " + e.getMessage(), e);
        }
    }

    /** 
     * @see com.garnolor.dqd.engine.rpc.IRemoteDqdService#getProcessingInfo(java.lang.String, long)
     */
    @Override
    public RpcDqdTaskInfo getProcessingInfo(String engineName, long taskId) throws RemoteException {
        IDqdEngine engine = getEngine(engineName);
        // A null handle means the executor has no task with this id; null is returned instead of
        // an exception, and ExecuteDqdProcessingCommand turns that null into exit code 17.
        IDqdExecutor.IDqdTaskHandle taskHandle = engine.getExecutor().getTaskById(taskId);
        if (taskHandle == null)
            return null;
        else
            return new RpcDqdTaskInfo(taskHandle.getId(), taskHandle.getName(), taskHandle.getStatus());
    }

    /** 
     * @see com.garnolor.dqd.engine.rpc.IRemoteDqdService#enable(java.lang.String)
     */
    @Override
    public void enable(String engineName) throws RemoteException {
        IDqdEngine engine = getEngine(engineName);
        try {
            engine.enable();
        } catch (DqdException e) {
            // Only the message is passed on: the cause is not attached and nothing is logged here,
            // unlike runProcessing.
            throw new RemoteException(e.getMessage());
        }
    }

    /** 
     * @see com.garnolor.dqd.engine.rpc.IRemoteDqdService#disable(java.lang.String)
     */
    @Override
    public void disable(String engineName) throws RemoteException {
        IDqdEngine engine = getEngine(engineName);
        try {
            engine.disable();
        } catch (DqdException e) {
            // Same translation as in enable: message only, no log entry.
            throw new RemoteException(e.getMessage());
        }
    }

    /** 
     * @see com.garnolor.dqd.engine.rpc.IRemoteDqdService#deployNewConfiguration(java.lang.String)
     */
    @Override
    public void deployNewConfiguration(String engineName) throws RemoteException {
        try {
            IDqdEngine engine = getEngine(engineName);
            // The state is read only after refreshConfiguration, so the decision below rests on
            // the state left by this refresh.
            engine.refreshConfiguration();
            DqdEngineStateCode stateCode = engine.getState().getCode();
            // Only DIFFERENT_CONFIG leads to a deploy; OK is refused as a request with nothing to
            // change, and any other state code is reported by name in the error text.
            if (stateCode == DqdEngineStateCode.DIFFERENT_CONFIG) {
                engine.deployNewConfiguration();
            } else if (stateCode == DqdEngineStateCode.OK) {
                throw new RemoteException("Attempt to deployNewConfiguration although there are no changes in configuration.");
            } else {
                throw new RemoteException(MessageFormat.format("Refresh configuration failed, engine state is {0}.", stateCode));
            }

        } catch (DqdConfigException e) { 
            // A configuration exception carries a list of validation errors; each is logged on its
            // own fatal line before the exception message is sent back to the caller.
            logger.fatal("Cannot deploy new configuration, an error has occured:");
            for (ConfigValidationError err : e.getValidationErrors())
                logger.fatal(err.toString());
            
            throw new RemoteException(e.getMessage(), e); 
        } catch (DqdException e) {
            logger.fatal("Cannot deploy new configuration: " + e.getMessage(), e);
            throw new RemoteException("Cannot deploy new configuration: " + e.getMessage(), e); 
        }
    }

    /** 
     * @see com.garnolor.dqd.engine.rpc.IRemoteDqdService#deleteProcessing(java.lang.String, long)
     */
    @Override
    public void deleteProcessing(String engineName, long processingId) throws RemoteException {
        try {
            IDqdEngine engine = getEngine(engineName);
            // The id is passed through unchanged; an engine failure is logged as fatal and
            // rethrown with the same prefixed message and the original cause.
            engine.deleteProcessing(processingId);
        } catch (DqdException e) {
            logger.fatal("Cannot delete processing: " + e.getMessage(), e);
            throw new RemoteException("Cannot delete processing: " + e.getMessage(), e); 
        }
    }
}
