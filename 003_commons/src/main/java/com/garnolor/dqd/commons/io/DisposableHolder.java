/*
 * Tracks handlers that hold temporary resources so that any handler its owner never disposed can
 * be disposed in one sweep. It also hands out the shared temporary-file provider. Handlers enlist
 * when they are created and unregister when they dispose themselves, and disposeUndisposed reports
 * and disposes whatever is still registered. All access to the set is synchronized on this
 * instance.
 */
package com.garnolor.dqd.commons.io;

import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Objects holding temporary resources can be enlisted for disposal to end the temporary nature of allocated resource.
 * This holder allows to dispose all undisposed resource reliably.
 */
public class DisposableHolder {

	private Set<IDisposableHandler> disposables;
	private ITemporaryFileProvider fileProvider;

	public DisposableHolder() {
		disposables = new HashSet<IDisposableHandler>();
		fileProvider = DefaultTemporaryFileProvider.getInstance();
	}

	public synchronized void enlist(IDisposableHandler disposable) {
		disposables.add(disposable);
	}

	public synchronized void unregister(IDisposableHandler disposable) {
		disposables.remove(disposable);
	}

	public void disposeUndisposed() {
		// The set is copied under the lock and the handlers are disposed outside it, so a
		// handler's dispose() can call unregister without changing the set while it is being
		// iterated.
		List<IDisposableHandler> copy = new ArrayList<IDisposableHandler>();
		synchronized (this) {
			copy.addAll(disposables);
		}
		for (IDisposableHandler h : copy) {
			try {
				System.err.println(h.toString()+" was not properly disposed!");
				h.dispose();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		synchronized(this) {
			disposables.clear();
		}
	}

	public ITemporaryFileProvider getTempFileProvider() {
		return fileProvider;
	}

	/**
	 * Null is allowed, and any Throwable thrown by dispose() is swallowed.
	 */
	public static void safeDispose(IDisposableHandler disposable) {
		if (disposable != null) {
			try {
				disposable.dispose();
			} catch (Throwable e) {
				// ignored
			}
		}
	}

}
