// Stand-in for the host platform: supports contributed by host plug-ins (none are used by the plug-in).
package com.garnolor.dqc.model.environment.contribution;

public interface IContributedSupportRegistry {
}
