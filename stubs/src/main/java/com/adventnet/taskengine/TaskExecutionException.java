/* Host stand-in: minimal replacement for the host task engine's exception; not the module's code. */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
