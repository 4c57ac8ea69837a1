/* Host stand-in: minimal replacement for the host task engine's run context; not the module's code. */
package com.adventnet.taskengine;

/** What the task engine hands a task when it runs it: the id of the schedule that fired. */
public class TaskContext {
    private final Long scheduleID;

    public TaskContext(Long scheduleID) {
        this.scheduleID = scheduleID;
    }

    public Long getScheduleID() {
        return scheduleID;
    }
}
