// Stand-in for the host platform: adapters to external systems (none are used by the plug-in).
package com.garnolor.dqc.model.environment.adapter;

public interface IAdapterSupport {
}
