/* Host stand-in: minimal replacement for the host task engine's task callback; not the module's code. */
package com.adventnet.taskengine;

public interface Task {
    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
