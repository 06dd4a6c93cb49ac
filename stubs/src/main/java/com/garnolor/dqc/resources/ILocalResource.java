// Stand-in for the host platform: a resource that is a file of the local disk.
package com.garnolor.dqc.resources;

import java.io.File;

public interface ILocalResource extends IResource {
    File getFile();
}
