// Stand-in for the host platform: an iterable holding resources (e.g. an open result set) that
// dispose() releases.
package com.garnolor.dqc.commons.iterables;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;

public interface IDisposableIterable<T> extends Iterable<T>, IDisposableHandler {

    @Override
    void dispose();
}
