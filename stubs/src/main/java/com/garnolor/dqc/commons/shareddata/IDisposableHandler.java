package com.garnolor.dqc.commons.shareddata;

/**
 * Stand-in for the host platform: an object holding resources to be freed.
 */
public interface IDisposableHandler {

    void dispose() throws Exception;
}
