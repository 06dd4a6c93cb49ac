// Stand-in for the host platform: storage for objects shared by running plans.
package com.garnolor.dqc.model.environment;

public interface IObjectStorageContext {
}
