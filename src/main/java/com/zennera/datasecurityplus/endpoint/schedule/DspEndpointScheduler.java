/*
 * Runs as a scheduled task that performs two endpoint data fixes, each guarded by its own check.
 * Workgroup OS types are updated unless DspWorkgroupManager reports them as already updated.
 * Missing workstations are then added when WorkstationMissingFix reports that an update is
 * required. Both steps sit in one try, so an exception in the first skips the second. Exceptions
 * are logged rather than rethrown.
 */
package com.zennera.datasecurityplus.endpoint.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.dsp.framework.component.source.DspWorkgroupManager;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.WorkstationMissingFix;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DspEndpointScheduler implements Task {

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "DspEndpointScheduler Started");
        try {
            // The check and the update both go through the same DspWorkgroupManager instance, and
            // the update runs only when the check reports false.
            if (!DspWorkgroupManager.getInstance().isWgOSTypeUpdated()) {
                LOGGER.log(Level.INFO, "updateAllWorkgroupOSTypes started");
                DspWorkgroupManager.getInstance().updateAllWorkgroupOSTypes();
                LOGGER.log(Level.INFO, "updateAllWorkgroupOSTypes finished");
            } else {
                LOGGER.log(Level.INFO, "Already updated. No need to Add update All Workgroup OS Types.");
            }
            // This runs after the workgroup step and is checked on its own, so it still runs when
            // the OS types were already updated.
            if (WorkstationMissingFix.getInstance().isUpdateRequired()) {
                LOGGER.log(Level.INFO, "addMissingWorkstation started");
                WorkstationMissingFix.getInstance().addMissingWorkstation();
                LOGGER.log(Level.INFO, "addMissingWorkstation finished");

            } else {
                LOGGER.log(Level.INFO, "Already updated. No need to Add Missing Workstation.");
            }
            LOGGER.log(Level.INFO, "DspEndpointScheduler Finished");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "DspEndpointScheduler Failed ", exception);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
