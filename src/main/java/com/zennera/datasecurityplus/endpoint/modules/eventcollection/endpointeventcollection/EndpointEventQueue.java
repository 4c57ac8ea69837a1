/*
 * Loops forever on its own thread: it polls dumped file names from the collector, reads each file
 * back and submits the result as an EndpointProcessTask.
 */
package com.zennera.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection;

import java.util.HashMap;

public class EndpointEventQueue extends Thread
{
	
	private EndpointEventCollector eventCollector;
	
	public EndpointEventQueue(EndpointEventCollector eventCollector)
	{
		this.eventCollector = eventCollector ;
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			try
			{
			    String fileName = null;
				// The collector is polled only when it can take a task, so files wait on disk
				// while it is busy.
				if(eventCollector.canExecuteTask() && (fileName = eventCollector.pollDataList())!=null)
				{
					HashMap dataMap = EndpointDumpRequestToFile.ReadFromFile(fileName);
					if (dataMap != null)
					{
						EndpointProcessTask task = new EndpointProcessTask(dataMap, eventCollector);
						eventCollector.executeTask(task);
					}
				}
				
				// The thread sleeps only when nothing was polled, so a backlog is drained without
				// pauses. Exceptions are printed and the loop carries on.
				if(fileName == null)
				    Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
	}

}
