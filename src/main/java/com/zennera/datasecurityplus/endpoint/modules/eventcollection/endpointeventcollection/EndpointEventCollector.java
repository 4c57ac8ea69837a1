/*
 * Provides the single endpoint event collector. The collector either runs an event map on its pool
 * as an EndpointProcessTask or writes it to a temp file under server.home/Tmp/endpoint_event_temp.
 * The pool size is read once, when the class loads, from the ENP_EV_THREAD_COUNT parameter.
 * getInstance builds the collector and gives it an EndpointEventQueue, which reads dumped files
 * back into tasks.
 */
package com.zennera.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection;

import com.manageengine.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.manageengine.dsp.framework.component.eventcollection.EventCollector;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.FAPPersUtil;
import com.zennera.datasecurityplus.endpoint.dumptode.EndpointDumpFileToDE;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointEventCollector extends EventCollector
{
	
    /**
     * The field is volatile so that the double-checked locking in getInstance does not expose a
     * half-built collector to other threads.
     */
    protected volatile static EndpointEventCollector eventDataCollector = null;
	private static final int ENP_THREAD_POOL_SIZE;
	private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	private static final Object SERVER_LOCK_OBJECT = new Object();

	static
	{
		String threadSize = FAPPersUtil.getSyMParameter("ENP_EV_THREAD_COUNT");
		LOGGER.log(Level.INFO,"EndpointEventCollector --> THREAD_POOL_SIZE in DB : "+threadSize);
		int threadSizeInt;
		// A missing or non-numeric value falls back to 10. Spaces are trimmed first, so " 8 "
		// gives 8.
		if (threadSize != null)
		{
			threadSize = threadSize.trim();
			try
			{
				threadSizeInt = Integer.parseInt(threadSize);
			}
			catch (Exception e)
			{
				threadSizeInt = 10;
				LOGGER.log(Level.SEVERE,"EndpointEventCollector --> THREAD_POOL_SIZE exception ",e);
			}
		}
		else
		{
			threadSizeInt = 10;
		}
		ENP_THREAD_POOL_SIZE = threadSizeInt;
		LOGGER.log(Level.INFO,"EndpointEventCollector --> THREAD_POOL_SIZE final : "+ENP_THREAD_POOL_SIZE);
	}

    public static EndpointEventCollector getInstance()
    {
        if (eventDataCollector == null)
        {
            synchronized (EndpointEventCollector.class)
            {
                // The field is checked again under the lock, so two threads that both pass the
                // first check still build only one collector.
                if (eventDataCollector == null)
                {
                    try
                    {
                        EndpointEventCollector collector = new EndpointEventCollector("endpoint_event_temp", "EndpointFileWriter", "endpointTemp", EndpointDumpFileToDE.getInstance());
                        // The queue thread receives the same collector, and the collector is
                        // published only once its pool is initialized; if this throws, no
                        // instance is kept.
                        collector.initializeThreadPool("EndpointEvent", SERVER_LOCK_OBJECT , new EndpointEventQueue(collector),ENP_THREAD_POOL_SIZE);
                        eventDataCollector = collector;
                    } 
                    catch (Exception e)
                    {
                        // On failure the field stays null and null is returned, so the next call
                        // tries again.
                        e.printStackTrace();
                    }
                }
            }
        }
        return eventDataCollector;
    }

	private EndpointEventCollector(String tmpFolderPath, String file_WriterName, String file_WriterTmpFolder, DumpFileToRepository dumpFileToRepository) throws Exception
	{
		// This is the same endpoint_event_temp folder whose old_data subfolder
		// EndpointDumpRequestToFile creates.
		super(System.getProperty("server.home") + File.separator + "Tmp" + File.separator + tmpFolderPath, file_WriterName, file_WriterTmpFolder, dumpFileToRepository, 2000);
	}

	public void processEvent(HashMap dataMap)
	{
		// Passes the event to the pool through executeTask as a new task, without writing a temp
		// file.
		EndpointProcessTask endpointProcessTask = new EndpointProcessTask(dataMap, this);
		executeTask(endpointProcessTask);
	}

	public String dumpEventToFile(HashMap dataMap)
	{
		// tmpFolder is inherited from EventCollector. The result is the full path of the written
		// file.
		return EndpointDumpRequestToFile.WriteToFile(dataMap, tmpFolder);
	}

}
