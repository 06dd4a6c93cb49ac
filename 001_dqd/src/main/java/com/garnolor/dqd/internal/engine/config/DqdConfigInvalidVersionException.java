/*
 * A configuration exception that also carries the configuration version and the engine version
 * that failed the compatibility check. The path and problem go to DqdConfigException, while both
 * versions stay readable through getters so callers can report them.
 */
package com.garnolor.dqd.internal.engine.config;

import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;

public class DqdConfigInvalidVersionException extends DqdConfigException {
    
    private static final long serialVersionUID = 4402101230555602152L;

    private final VersionInfo configVersion;
    private final VersionInfo engineVersion;

    public DqdConfigInvalidVersionException(String path, String problem, VersionInfo configVersion, VersionInfo engineVersion) {
        super(path, problem);
        this.configVersion = configVersion;
        this.engineVersion = engineVersion;
    }

    public VersionInfo getConfigVersion() {
        return configVersion;
    }

    public VersionInfo getEngineVersion() {
        return engineVersion;
    }
    
}
