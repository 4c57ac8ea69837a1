/*
 * Drains queued temp files into data repositories on one worker thread. run calls process whenever
 * the temp-file list has entries and otherwise sleeps three seconds, until shutDown is set.
 * process takes one file and loads it into the repository named by the table name drawn from the
 * file name. It then deletes the file or moves it to the backup folder, depending on the error
 * count.
 */
package com.zennera.datasecurityplus.endpoint.dumptode;

import com.manageengine.dataengine.controller.DE;
import com.manageengine.dataengine.controller.datarepository.CtlrDataRepository;
import com.manageengine.dsp.framework.component.dumptorepository.DumpFileToRepository;

import java.io.File;
import java.util.logging.Level;

import org.json.JSONObject;

public class EndpointDumpFileToDE extends DumpFileToRepository {

    /**
     * The field is volatile so that the double-checked lock in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile EndpointDumpFileToDE dumpFileToDE = null;
    protected static int countIncrementor = 0;

    protected EndpointDumpFileToDE(String name,
            String tmp_Folder, String backup_folder) {
        super(name, tmp_Folder, backup_folder);
    }

    public static EndpointDumpFileToDE getInstance() {
        if (dumpFileToDE == null) {
            synchronized (EndpointDumpFileToDE.class) {
                if (dumpFileToDE == null) {
                    dumpFileToDE = new EndpointDumpFileToDE("DumpFileEndpoint",
                            "endpointTemp", "endpointTempOld");
                    // Loads the pending temp-file list once, inside the lock, before any caller
                    // receives the instance.
                    dumpFileToDE.readTempFileList();
                }
            }
        }
        return dumpFileToDE;
    }

    @Override
    public void run() {
        try {
            logger.log(Level.INFO, "Starting Endpoint DumpFileToDE Thread");
            while (!shutDown) {
                if (!isTempFileListEmpty()) {
                    process();
                } else {
                    Thread.sleep(3000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void process() {
        try {
            if (isTempFileListEmpty()) {
                return;
            }
            Object tempFileArray[] = pollTempFile();
            if (tempFileArray != null) {
                String tempFileName = (String) tempFileArray[0];
                String tableName = getTableNameFromFileName(tempFileName);

                String dirName = tmpFolder.getPath();
                // A null table name is only logged, and the repository lookup below still runs
                // with it.
                if (tableName == null) {
                    logger.log(Level.INFO, "Invalid file name {0}", new Object[]{tempFileName});
                }

                // Joins the polled name to the temp folder path, and every later step uses this
                // full path.
                tempFileName = dirName + File.separator + tempFileName;
                try {
                    CtlrDataRepository dataRepo = DE.DR().getDataRepository(tableName);
                    
                    JSONObject jResp = DE.DR().nodeActions().addData(dataRepo, tempFileName);
                    if(jResp.has("error_count"))
                    {
                        // An error_count of 0 deletes the file silently, 1 deletes it and logs a
                        // warning, and 2 or more keeps it by moving it to the backup folder.
                        if (jResp.getInt("error_count") <= 1) {
                            new File(tempFileName).delete();
                            if (jResp.getInt("error_count") == 1) {
                                logger.info("WARNING : Parsing exception while indexing file : " + tempFileName + ", error line count : " + jResp.getInt("error_count"));
                            }
                        } else {
                            logger.info("WARNING : Parsing exception while indexing file : " + tempFileName + ", error line count : " + jResp.getInt("error_count"));
                            movetoBackupFolder(tempFileName, tableName);
                        }
                    }
                    else {
                        logger.severe("No ERROR_COUNT parameter found while indexing file : " + tempFileName);
                        movetoBackupFolder(tempFileName, tableName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    movetoBackupFolder(tempFileName, tableName);
                }
                // This line is reached after every outcome of the inner try, including the catch.
                deleteFile(tempFileName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
