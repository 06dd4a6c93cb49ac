// Stand-in for the host platform: launch-time support handed to the plan engine when it builds a
// model (DefaultLaunchSupport implements it).
package com.garnolor.dqc.commons.launch;

public interface ILaunchSupport {
}
