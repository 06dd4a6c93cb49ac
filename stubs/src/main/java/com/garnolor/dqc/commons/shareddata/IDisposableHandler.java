// Stand-in for the host platform: an object holding resources to be freed.
package com.garnolor.dqc.commons.shareddata;

public interface IDisposableHandler {

    void dispose() throws Exception;
}
