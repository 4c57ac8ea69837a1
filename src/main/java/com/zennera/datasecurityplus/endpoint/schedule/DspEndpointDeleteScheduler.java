/*
 * Runs as a scheduled task that removes the DSPEmailAuditAttachments schema JSON files and
 * repository data folders under the product home. executeTask stores the schedule id from the
 * context and calls enpDeleteRepoEmailAttach. That method builds four paths from
 * FAPPersUtil.getProductHome() and passes each one in turn to
 * MoveDeleteOperations.deleteFullDirectory. Exceptions are caught and logged at both levels rather
 * than rethrown to the task engine.
 */
package com.zennera.datasecurityplus.endpoint.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.dataengine.controller.datarepository.XNodeCtlrDataRepositoryManager;
import com.manageengine.dsp.framework.component.incidents.response.MoveDeleteOperations;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.FAPPersUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to delete the dummy DSPEmailAuditAttachments schema and data.
 */
public class DspEndpointDeleteScheduler implements Task {
    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Set from the task context at the start of each run and overwritten on the next run.
     */
    private Long scheduleId = null;

    /**
     * Builds a new XNodeCtlrDataRepositoryManager and asks it to delete the repository named by
     * deDataRepoConf; any exception is printed and swallowed, so the caller always continues.
     */
    private void deleteDEDataRepository(String deDataRepoConf) {
        try {
            //delete the schema from the datarepository
            XNodeCtlrDataRepositoryManager xNodeCtlrDataRepositoryManager = new XNodeCtlrDataRepositoryManager();
            xNodeCtlrDataRepositoryManager.deleteDataRepository(deDataRepoConf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A single try wraps all four deletions, so an exception in one step skips the remaining
     * deletions and the success log, leaving only the SEVERE entry.
     */
    private void enpDeleteRepoEmailAttach() {
        try {
            String productHome = FAPPersUtil.getProductHome();

            // Delete DSPEmailAuditAttachments_V1.json from apps/dataengine-xnode/conf/datarepository/schema
            File deleteSchemaFile = new File(productHome + File.separator + "apps" + File.separator + "dataengine-xnode" + File.separator + "conf" + File.separator
                                         + "datarepository" + File.separator + "schema" + File.separator + "DSPEmailAuditAttachments_V1.json");

            // The same deletion helper is used for the single schema file here as for the data
            // folders below.
            MoveDeleteOperations.deleteFullDirectory(deleteSchemaFile);

            // Delete DSPEmailAuditAttachments_V1.json from conf/DataEngine/engines/xnode/datarepository/schema
            deleteSchemaFile = new File(productHome + File.separator + "conf" + File.separator + "DataEngine" + File.separator + "engines" + File.separator + "xnode" + File.separator
                                                + "datarepository" + File.separator + "schema" + File.separator + "DSPEmailAuditAttachments_V1.json");

            MoveDeleteOperations.deleteFullDirectory(deleteSchemaFile);

            // Delete data inside DSPEmailAuditAttachments repo from xnode/data/archive
            File repDir = new File(productHome + File.separator+"apps" + File.separator + "dataengine-xnode" + File.separator + "data" + File.separator + "archive"
                                       + File.separator + "endpoint-audit" + File.separator + "DSPEmailAuditAttachments");

            // The repository has both an archive and a main folder under endpoint-audit, and each
            // is removed separately.
            MoveDeleteOperations.deleteFullDirectory(repDir);

            // Delete data inside DSPEmailAuditAttachments repo from xnode/data/main
            repDir = new File(productHome + File.separator+"apps" + File.separator + "dataengine-xnode" + File.separator + "data" + File.separator + "main"
                                  + File.separator + "endpoint-audit" + File.separator + "DSPEmailAuditAttachments");

            MoveDeleteOperations.deleteFullDirectory(repDir);

            LOGGER.log(Level.INFO, "Successfully deleted DSPEmailAuditAttachments dummy data ");
        }catch (Exception e){
            // Only the exception message is logged here, not the stack trace.
            LOGGER.log(Level.SEVERE, "Exception while deleting DSPEmailAuditAttachments dummy data "+e.getMessage());
        }

    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "DspEndpointDeleteScheduler Started");
        try {
            // Read before the cleanup starts, so the id is kept on the instance even when the
            // deletion logs a failure.
            this.scheduleId = taskContext.getScheduleID();

            enpDeleteRepoEmailAttach();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "DspEndpointDeleteScheduler Failed ", exception);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
