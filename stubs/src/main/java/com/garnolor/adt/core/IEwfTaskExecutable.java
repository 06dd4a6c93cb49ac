// Stand-in for the host platform: one run of a workflow task.
package com.garnolor.adt.core;

public interface IEwfTaskExecutable {

    TaskResult run();
}
