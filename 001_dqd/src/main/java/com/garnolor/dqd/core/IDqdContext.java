package com.garnolor.dqd.core;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;

import java.io.File;

/**
 * Context for resolving configuration files and resources and for reaching services.
 * Implementations report problems as DqdConfigException tied to the current configuration
 * artifact. Local contexts created by createLocalContext resolve relative file paths against their
 * own folder and share their parent's process context, so disposing one disposes the parent's
 * process context.
 */
public interface IDqdContext {

    /**
     * Gets a service object of the given type.
     *
     * @param serviceClass service class
     * @param <T> service type
     *
     * @return service instance
     */
    <T> T getComponentService(Class<T> serviceClass);

    /**
     * Returns true when this context should be used for processing.
     *
     * @return true when this context should be used for processing
     */
    boolean supportProcessing();
    
    /**
     * Returns true when plan rules can be validated.
     * 
     * @return true when plan rules can be validated
     */
    default boolean validatePlanRules() {
        // Plan rule validation is on by default. DqdEngineConfigValidationContext registers its
        // validator only when this and supportProcessing both return true.
        return true;
    }

    /**
     * Resolves file from passed {@code path}.
     *
     * @param path path
     *
     * @return resolved file
     *
     * @throws DqdConfigException if file cannot be resolved
     */
    File resolveFile(String path) throws DqdConfigException;

    /**
     * Resolves resource from passed {@code path}.
     *
     * @param path path
     *
     * @return resolved resource
     *
     * @throws DqdConfigException if resource cannot be resolved
     */
    IResource resolveResource(String path) throws DqdConfigException;

    /**
     * Gets name of current configuration artifact.
     *
     * @return name of current configuration artifact
     */
    String getCurrentConfigurationArtifact();

    /**
     * Gets current logger.
     *
     * @return current logger
     */
    ILogger getLogger();

    /**
     * Gets process context.
     *
     * @return process context
     */
    IProcessContext getProcessContext();

    /**
     * Creates shallow copy of this context.
     *
     * @return shallow copy of this context
     */
    IDqdContext copyContext();

    /**
     * Creates local context based on passed {@code file}. The file must be a file or directory, or its parent
     * directory must exist.
     *
     * @param file file
     *
     * @return local context
     */
    IDqdContext createLocalContext(File file);

    /**
     * Creates new context attached to passed {@code vfs}.
     *
     * @param vfs vfs to attach
     *
     * @return new context attached to passed {@code vfs}
     */
    IDqdContext createNewFSContext(IVfsHandle vfs);

    /**
     * Validates whether not null condition is met on {@code o}. If it is not and error with {@code message} is thrown.
     *
     * @param o object
     * @param message message
     * @param args message arguments
     *
     * @throws DqdConfigException if not null condition is not met
     */
    void assertNotNull(Object o, String message, Object ... args) throws DqdConfigException;

    /**
     * Validates whether value in {@code s} is not empty. If it is not non-empty then error with {@code message} is
     * thrown.
     *
     * @param s string value
     * @param message error message
     * @param args message arguments
     *
     * @throws DqdConfigException if non-empty condition is not met
     */
    void assertNotEmpty(String s, String message, Object ... args) throws DqdConfigException;

    /**
     * Validates whether {@code null} condition is met on {@code o}. If it is not then error with {@code message} is
     * thrown.
     *
     * @param o value on which null condition is checked
     * @param message error message
     * @param args message arguments
     *
     * @throws DqdConfigException if null condition is not met
     */
    void assertNull(Object o, String message, Object ... args) throws DqdConfigException;

    /**
     * Validates whether assertion condition {@code b} is true. If it is not then error with {@code message} is thrown.
     *
     * @param b asserted value
     * @param message error message
     * @param args message arguments (will be formatted by {@link java.text.MessageFormat#format(String, Object...)}
     *
     * @throws DqdConfigException if assertion condition is not true
     */
    void assertTrue(boolean b, String message, Object ... args) throws DqdConfigException;

    /**
     * Validates whether file {@code relativeFileName} exists.
     *
     * If it is not then error with {@code messageString} is thrown.
     *
     * @param relativeFileName relative path to file
     * @param messageString error message
     *
     * @throws DqdConfigException if file does not exists
     */
    void assertFileExists(String relativeFileName, String messageString) throws DqdConfigException;

    /**
     * Validates whether directory {@code relativeFileName} exists.
     *
     * If it is not then error with {@code messageString} is thrown.
     *
     * @param relativeFileName relative path to directory
     * @param messageString error message
     *
     * @throws DqdConfigException if directory does not exists
     */
    void assertDirectoryExists(String relativeFileName, String messageString) throws DqdConfigException;

    /**
     * Disposes this context and all resources associated with it.
     */
    void dispose();
}
