package com.garnolor.dqd.core;

import com.garnolor.dqc.commons.io.ZipArchive;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;

import java.util.Map;

/**
 * One DQD engine with its datamart, configuration and executor. The datamart and current
 * configuration may be null while the engine is stopped or the configuration is missing. disable
 * stays in effect until enable is called. run only schedules work and returns at once, so use the
 * handle's waitFor to get the result. Configuration operations return the resulting
 * DqdEngineState.
 */
public interface IDqdEngine {

    /**
     * Fixed name of the DQD engine.
     */
    public static final String DQD_ENGINE_NAME = "DQD";

    /**
     * Gets engine executor (thread pool) associated with this engine.
     * 
     * @return executor
     */
    IDqdExecutor getExecutor();

    /**
     * Gets name of datamart.
     * 
     * @return datamart name
     */
    String getDatamartName();

    /**
     * Gets datamart object. Can be null when engine is stopped. Is valid only when engine is running.
     * 
     * @return datamart object
     */
    DqdDatamart getDatamart();

    /**
     * Gets effective date provider.
     * 
     * @return effective date provider
     */
    IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider getEffectiveDateProvider();

    /**
     * Gets state of engine.
     * 
     * @return state of engine
     */
    DqdEngineState getState();

    /**
     * Gets current configuration object. Can be null if current configuration is missing or there is mismatch between
     * configuration in engine and the one in database.
     * 
     * @return current configuration object or null if no configuration is used
     */
    IDqdConfiguration getCurrentConfiguration();

    /**
     * Disables engine. Engine must be later explicitly enabled.
     */
    void disable() throws DqdException;

    /**
     * Enables engine.
     */
    void enable() throws DqdException;

    /**
     * Returns true if engine is enabled.
     * 
     * @return true if engine is enabled
     */
    boolean isEnabled();

    /**
     * Refreshes state of all contexts and their sub-contexts with changes from {@code vfs}.
     * 
     * @param vfs changes in virtual file system
     */
    void refreshFileSystem(IVfsHandle vfs);

    /**
     * Uploads configuration from {@code archive}.
     * 
     * @param archive archive with configuration
     * 
     * @return engine state after upload
     */
    DqdEngineState uploadConfiguration(ZipArchive archive) throws DqdException;

    /**
     * Refreshes engine configuration from the configuration in database. If there is no configuration in database then
     * it uploads the one from file system.
     * 
     * @return engine state after refresh
     * 
     * @throws DqdException if configuration refresh fails
     */
    DqdEngineState refreshConfiguration() throws DqdException;

    /**
     * Deploys new configuration into engine.
     * 
     * 
     * @return engine state after deployment
     */
    DqdEngineState deployNewConfiguration() throws DqdException;

    /**
     * Deletes processing from datamart.
     * 
     * @param processingId processing Id
     */
    void deleteProcessing(long processingId) throws DqdException;

    /**
     * Clears all tables in datamart. All processings will be lost because datamart will be de-initialized.
     * 
     * @return true if datamart was cleared
     */
    boolean clearDatamart() throws DqdException;

    /**
     * Triggers processing of {@code system}. Instance of {@link IDqdExecutor.IDqdTaskHandle} is returned which allows for example to abort
     * running processing.
     * <p>
     * Method runs processing in thread pool and returns immediately.
     * 
     * @param system system that should be processed
     * @param params runtime parameters
     * 
     * @return processing handle
     */
    IDqdExecutor.IDqdTaskHandle run(IDqdConfiguration.IDqdSystem system, Map<String, String> params) throws DqdException;

    /**
     * Stops engine.
     */
    void stop();
}
