// Stand-in for the host platform: the object storage context of a process run outside a server.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.model.environment.IObjectStorageContext;

public class DefaultObjectStorageContext implements IObjectStorageContext {
}
